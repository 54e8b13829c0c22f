/*
 * Builds, serializes and recovers binary frames made of a start marker, a type byte, a 16-byte
 * address, a little-endian 16-bit data length, the data, a checksum byte and an end marker. Each
 * init method fills the header and data for one frame shape and finishes with computeChecksum,
 * after which toBytes lays the fields out in that order. On the receiving side parse scans a
 * buffer for a marker, checks length, end marker and checksum, and hands the frame to readFrom.
 * split cuts a UTF-8 string into chunks through buildChunk and wraps each in an INSPECTION_DATA
 * frame. The markers are static, so all instances share them.
 */
package app.comm.protocol;

import app.comm.TransportThread.ConnectionMode;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class Packet{
    // start and end markers are shared by all frames
    public static byte startMarker = -85;
    public static final byte INSPECTION_DATA=17;
    public static final byte LOGIN_SONIC = 96;
    public static final byte FILE_SB = 97;
    public static final byte LOCATE_SONIC = 98;
    public static final byte SEARCH = 99;
    public static final byte SOUND_BASIC = 102;
    public static final byte SOUND_SECTION = 103;
    public static final byte SOUND_NODE = 104;
    public static final byte SOUND_END = 105;
    public static final byte SOUND_NODES_PACKED = 106;
    public static final byte LOGIN_REPLY_SONIC = 112;
    public static final byte FILE_ACK_SB = 113;
    public static final byte LOCATE_REPLY_SONIC = 114;
    public static final byte SEARCH_REPLY = 115;
    /**
     * Binary literals above 127 are cast down, so these types are negative bytes (0b10000000 is
     * -128) and match a received type byte only when compared as bytes.
     */
    public static final byte LOGIN_CKCZ = (byte)0b10000000;
    public static final byte FILE_CK = (byte)0b10000001;
    public static final byte FILE_CZ = (byte)0b10000011;
    public static final byte LOCATE_CKCZ = (byte)0b10000010;
    public static final byte LOGIN_REPLY_CKCZ = (byte)0b10000101;
    public static final byte FILE_ACK_CK = (byte)0b10000110;
    public static final byte LOCATE_REPLY_CKCZ = (byte)0b10000111;
    public static final byte FILE_ACK_CZ = (byte)0b10001000;
    public static final byte VERSION = 0x02;
    public static final byte HEADER_EXTRA = 18;
    public static final byte START_MARKER = (byte)0b10101011;
    /**
     * 1 start + 1 type + 16 address + 2 length + 1 checksum + 1 end = 22 bytes around the data.
     */
    public static final int HEADER_SIZE    = 22;
    /**
     * HEADER_SIZE plus 512 data bytes; split's largest chunk, 12 + 500 bytes, fits exactly.
     */
    public static final int MAX_FRAME_SIZE = 534;
    public byte type=0;

    public static final byte LOGIN_DC           = 0x40;//@
    public static final byte FILE_DC            = 0x41;//A
    public static final byte LOCATE_DC          = 0x42;//B
    public static final byte TEST_END           = 0x43;//C
    public static final byte FILE_SINGLE_HAMMER = 0x44;//D
    public static final byte FILE_MT            = 0x45;//E
    public static final byte INSPECTION_REQUEST = 0x01;
    public static final byte LOGIN_REPLY_DC     = 0x50; // P
    public static final byte FILE_ACK_DC        = 0x51; // Q
    public static final byte LOCATE_REPLY_DC    = 0x52; // R
    public static final byte TEST_END_REPLY     = 0x53; // S
    public static final byte MODE_FLUSH  = 0x54; // T
    public static final byte FILE_ACK_MT        = 0x55; // U
    public class Timestamp {
        public short year;
        public byte  month;
        public byte  day;
        public byte  hour;
        public byte  minute;
        public byte  second;
        public byte  weekday;
    }
    public final byte address[]=new byte[16];
    public int length=0;
    public byte[] data=null;
    public byte checksum=0;
    public static byte endMarker = START_MARKER;
    public int counter=0;
    public boolean valid=false;

    public Packet(){
        startMarker = START_MARKER;
        endMarker   = START_MARKER;
        type        = 0;
        length      = 0;
        data        = null;
        checksum    = 0;
        counter     = 0;
        valid       = false;
        Arrays.fill(address,(byte)0);
    }

    public Packet initFrame(byte[] address){
        startMarker = START_MARKER;
        endMarker   = START_MARKER;
        type        =LOGIN_SONIC;
        System.arraycopy(address,0,this.address,0,16);
        length=0;
        data=null;
        checksum=0;
        checksum = computeChecksum();
        return this;
    }

    /**
     * Wrapping byte sum of size bytes from offset; over a frame finished by computeChecksum it
     * comes to zero, which is the test parse applies.
     */
    public static byte checksum(byte []buffer,int size,int offset){
        byte result = 0;
        for(int i=offset;i<(size+offset);i++){
            result += buffer[i];
        }
        return result; //组包时不做减法
    }

    public static int indexOfMarker(byte[] buffer, int fromIndex) {
        for (int i = fromIndex; i < buffer.length; i++)
            if (buffer[i] == START_MARKER)
                return i;
        return -1;
    }

    /**
     * Null means either no marker or a frame not yet complete, so the caller keeps its bytes and
     * retries when more arrive; a marker whose frame fails any check is skipped and the search
     * resumes one byte later.
     */
    public static Packet parse(byte[] buff, int start) {
        int index = indexOfMarker(buff, start);
        if (index == -1) return null;

        if (buff.length - index < HEADER_SIZE)
            return null;

        // A length field of 10 gives 10 + 22 = 32 frame bytes.
        short headerFrameLen = (short) ((short) ((buff[index + 18] & 0xFF) | ((buff[index + 19] & 0xFF) << 8)) + HEADER_SIZE);

        // A length outside 0..512 means this marker was a data byte.
        if (headerFrameLen > MAX_FRAME_SIZE || headerFrameLen < HEADER_SIZE)
            return parse(buff, index + 1);

        if (headerFrameLen > buff.length - index)
            return null;

        int dataLen = headerFrameLen - HEADER_SIZE;
        // The packed type counts data in 8-byte units: a field of 10 means 80 data bytes and a
        // 102-byte frame.
        if (buff[index + 1] == SOUND_NODES_PACKED)
            dataLen = 4 * 2 * dataLen;
        if (dataLen > buff.length - index - HEADER_SIZE)
            return null;
        int frameLen = dataLen + HEADER_SIZE;
        if(buff[index+frameLen-1] != START_MARKER) return parse(buff, index + 1);

        // Any non-zero sum means corruption or a false marker.
        if (checksum(buff, frameLen, index) != 0)
            return parse(buff, index + 1);

        return new Packet().readFrom(buff,index);
    }

    /**
     * Chunk counter covers bytes from counter*500, up to 500 of them, behind three little-endian
     * ints: id, total length, offset. For 1200 bytes, counter 2 gives offset 1000, 200 data bytes
     * and a 212-byte array; empty input or an offset at or past the end gives null.
     */
    public static byte[] buildChunk(byte[] fullData, int id, int counter) {
        if (fullData == null || fullData.length == 0) return null;
        int total = fullData.length;
        int offset = counter * 500;
        if (offset >= total) return null;
        int size = Math.min(500, total - offset);
        byte[] frame = new byte[12 + size];
        frame[0] = (byte) (id & 0xFF);
        frame[1] = (byte) ((id >> 8) & 0xFF);
        frame[2] = (byte) ((id >> 16) & 0xFF);
        frame[3] = (byte) ((id >> 24) & 0xFF);
        frame[4] = (byte) (total & 0xFF);
        frame[5] = (byte) ((total >> 8) & 0xFF);
        frame[6] = (byte) ((total >> 16) & 0xFF);
        frame[7] = (byte) ((total >> 24) & 0xFF);
        frame[8] = (byte) (offset & 0xFF);
        frame[9] = (byte) ((offset >> 8) & 0xFF);
        frame[10] = (byte) ((offset >> 16) & 0xFF);
        frame[11] = (byte) ((offset >> 24) & 0xFF);
        System.arraycopy(fullData, offset, frame, 12, size);
        return frame;
    }

    /**
     * Markers, counter and valid are not compared, and null data differs from an empty array.
     */
    public boolean isSameAs(Packet obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        if (this.type != obj.type ||
                this.length != obj.length ||
                this.checksum != obj.checksum) {
            return false;
        }
        if (!Arrays.equals(this.address, obj.address))
            return false;
        return Arrays.equals(this.data, obj.data);
    }

    /**
     * data becomes an empty array, not the null that initFrame and readFrom leave for zero length,
     * so isSameAs tells these frames apart.
     */
    public Packet initFrameWithType(byte[] address, byte type){
        startMarker = START_MARKER;
        endMarker   = START_MARKER;
        this.type   =type;
        System.arraycopy(address,0,this.address,0, 16);
        this.length = 0;
        this.data=new byte[0];
        this.checksum=0;
        this.checksum = computeChecksum();
        return this;
    }

    public Packet initWithData(byte[] address, byte type,byte[]data){
        startMarker = START_MARKER;
        endMarker   = START_MARKER;
        this.type   =type;
        System.arraycopy(address,0,this.address,0, 16);
        this.length = (short) data.length;
        this.data=new byte[this.length];
        System.arraycopy(data,0,this.data,0,this.length);
        this.checksum=0;
        this.checksum = computeChecksum();
        return this;
    }

    /**
     * Data is 17 bytes: latitude then longitude, each as little-endian IEEE-754 bits, then pv.
     */
    public Packet initPosition(byte[] address, byte type,double lat,double lng,byte pv){
        startMarker = START_MARKER;
        endMarker   = START_MARKER;
        this.type   =type;
        System.arraycopy(address,0,this.address,0, 16);
        this.length = 17;// sizeof(double) *2 + 1 Byte
        this.data   = new byte[this.length];
        byte [] lat_byte = doubleToBytes(lat);
        byte [] lng_byte = doubleToBytes(lng);
        System.arraycopy(lat_byte,0,this.data,0,8);
        System.arraycopy(lng_byte,0,this.data,8,8);
        this.data[16] = pv;
        this.checksum=0;
        this.checksum = computeChecksum();
        return this;
    }

    /**
     * Lowest byte first: 1.0, bits 0x3FF0000000000000, becomes 00 00 00 00 00 00 F0 3F.
     */
    public byte[] doubleToBytes(double value) {
        byte[] bytes = new byte[8];
        long longValue = Double.doubleToLongBits(value);
        for (int i = 0; i < 8; i++) { bytes[i] = (byte) longValue;
            longValue = longValue >> 8; } return bytes; }

    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    /**
     * Eight data bytes in Timestamp's field order: the year as ByteUtil.shortToBytes lays it out,
     * month, day, hour, minute, second, and a zero last byte; the formatted text splits on '-'
     * into six numbers, in the default time zone.
     */
    public Packet initWithTime(byte[] address, byte type){
        startMarker = START_MARKER;
        endMarker   = START_MARKER;
        this.type   =type;
        System.arraycopy(address,0,this.address,0, 16);
        this.length = 8;
        this.data=new byte[8];
        long now = TimeSync.currentTime();
        String[] str_time = dateFormat.format(now).split("-");
        short year=Short.parseShort(str_time[0]);
        byte month=Byte.parseByte(str_time[1]);
        byte day=Byte.parseByte(str_time[2]);
        byte hour=Byte.parseByte(str_time[3]);
        byte minute=Byte.parseByte(str_time[4]);
        byte second=Byte.parseByte(str_time[5]);
        byte[] y=ByteUtil.shortToBytes(year);
        data[0]=y[0];
        data[1]=y[1];
        data[2]=month;
        data[3]=day;
        data[4]=hour;
        data[5]=minute;
        data[6]=second;
        data[7]=0x00;
        this.checksum=0;
        this.checksum = computeChecksum();
        return this;
    }

    /**
     * Data is always 16 bytes: a 5-byte payload fills bytes 0-4 and leaves 5-15 zero, a longer one
     * is cut at 16.
     */
    public Packet initWithPayload(byte[] srcAddress, byte type, byte[]payload){
        startMarker = START_MARKER;
        endMarker   = START_MARKER;
        this.type   =type;
        System.arraycopy(srcAddress,0,this.address,0, 16);
        this.length = 16;
        this.data=new byte[16];
        int len=payload.length>16?16:payload.length;
        System.arraycopy(payload,0,data,0,len);

        this.checksum=0;
        this.checksum = computeChecksum();
        return this;
    }

    /**
     * Adds every frame byte, including the checksum field that callers zero first, and returns the
     * negation mod 256, so the finished frame sums to zero: other bytes summing to 0x37 give 0xC9.
     */
    public byte computeChecksum(){
        byte sum = startMarker;
        sum += type;
        for(int i=0;i<16;i++){
            sum += address[i];
        }
        sum += length & 0xFF;
        sum +=(length >> 8 )& 0xFF;
        if(length>0 &&data != null){
            for(int i=0;i<this.length;i++){
                sum += data[i];
            }
        }
        sum += checksum;
        sum += endMarker;
        return (byte)(0x100 -sum);
    }

    /**
     * A 10-byte payload gives a 32-byte array with the checksum at 30 and the end marker at 31.
     */
    public byte[] toBytes(){
        byte [] _tem = new byte[length + HEADER_SIZE];
        _tem[0] = startMarker;
        _tem[1] = type;
        System.arraycopy(address,0,_tem,2,16);
        _tem[18] = (byte)(length & 0xFF);
        _tem[19] = (byte)((length >> 8 )& 0xFF);
        if(length>0){
            System.arraycopy(data,0,_tem,20,length);
        }
        _tem[20   + length] = checksum;
        _tem[20+1 + length] = endMarker;
        return _tem;
    }

    /**
     * Checks no bounds or checksum itself and relies on parse; zero length leaves data null.
     */
    public Packet readFrom(byte[] buff, int offset) {
        int ofs = offset;
        // These writes hit the shared static markers; frames from parse start and end with
        // START_MARKER, so on that path the values stay the same.
        startMarker = buff[ofs++];
        type        = buff[ofs++];
        System.arraycopy(buff, ofs, address, 0, 16);
        ofs += 16;
        length = (short) ((buff[ofs] & 0xFF) | ((buff[ofs + 1] & 0xFF) << 8));
        // for SOUND_NODES_PACKED the length field counts 8-byte units
        if(type == SOUND_NODES_PACKED){
            length = 4 * 2 * length;
        }
        ofs += 2;
        if (length > 0) {
            data = new byte[length];
            System.arraycopy(buff, ofs, data, 0, length);
            ofs += length;
        } else {
            data = null;
        }
        checksum  = buff[ofs++];
        endMarker = buff[ofs];
        return this;
    }

    /**
     * Chunk count is len/500 + 1; for exact multiples the last buildChunk call returns null and is
     * skipped, so 1000 bytes make 2 frames and an empty or null string an empty array, while 32000
     * or more bytes would need over 64 chunks and return null.
     */
    public Packet[] split(byte[] addr,String str_data,int id,ConnectionMode mode){
        // chunks is an instance field, cleared so it holds only this call's pieces.
        chunks.clear();
        byte [] data=(str_data==null)?new byte[0]:str_data.getBytes(StandardCharsets.UTF_8);
        int counter=data.length/500+1;
        if (counter > 64) {
            return null;
        }
        for (int i = 0; i < counter; i++) {
            byte[] chunk = buildChunk(data,id,i);
            if(chunk!=null) chunks.add(chunk);
        }
        int size=chunks.size();
        Packet[]frames=new Packet[size];
        for(int i=0;i<size;i++){
            Packet frame=new Packet();
            frame.type   = INSPECTION_DATA;
            System.arraycopy(addr,0,frame.address,0,16);
            frame.length = (short) chunks.get(i).length;
            frame.data   = new byte[frame.length];
            System.arraycopy(chunks.get(i),0,frame.data,0,frame.length);
            frame.checksum = 0;
            frame.checksum = frame.computeChecksum();
            frames[i]=frame;
        }
        return frames;
    }
    public ArrayList<byte []>chunks=new ArrayList<>();
    public static final byte STATUS_OK    = 0x00;
    public static final byte STATUS_BUSY  = 0x01;
    public static final byte STATUS_ERROR = 0x02;
    public static final byte STATUS_NONE  = 0x00;
    public int getTotalSize() {
        return HEADER_SIZE + length;
    }
    /**
     * Only FILE_DC frames give a name: the first 64 data bytes, zero-padded if shorter, are
     * decoded by ByteUtil.bytesToGb2312String and the text after the last backslash is kept, so a
     * path ending in \a.sss gives a.sss; otherwise the result is *.sss.
     */
    public String getFileName()
    {
        String name="*.sss";
        if(data!=null&&type==FILE_DC){
            byte [] bytes=new byte[64];
            System.arraycopy(data,0,bytes,0,Math.min(64,data.length));
            String addr=ByteUtil.bytesToGb2312String(bytes);
            if(addr!=null){
                int index=addr.lastIndexOf("\\");
                if(index>=0){
                    name=addr.substring(index+1);
                }
            }
        }
        return name;
    }

    /**
     * Returns the frame's own array, so writes through it change this packet.
     */
    public byte[] getAddress() {
        return address;
    }
}
