/*
 * Uploads a file's bytes to a server over UDP as numbered frames and tracks which frames the
 * server acknowledges. The constructor encodes the machine id and opens the socket, and it must
 * run first. uploadFile logs in with a 0x40 frame, which also addresses the reusable send packet.
 * It then cuts the data into 0x41 chunk frames keyed by start offset. A receive thread marks
 * chunks acknowledged while the caller's thread resends the unacknowledged ones. The nested
 * PitData class walks a label/type/size record stream.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.udp;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.receive.BitConverter;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Chunk cursor state (mStartIndex, mLastDataSize) is advanced only by createUploadFileArray.
 * mSendPackage is created by the login step and reused for every chunk send.
 */
public class RsUdpDc extends UploadService {

	private final String TAG = "RsUdpDc--";
	private byte[] mMachineIdArray = null;
	private byte[] mFileSign = null;
	private int fileLength = 0;
	private DatagramSocket mSocket = null;
	private DatagramPacket mSendPackage = null;
	private DatagramPacket mReceivePackage = null;
	private int mStartIndex = 0;
	private int mLastDataSize = 0;
	/**
	 * Keys are chunk start offsets into data, so a server reply carrying an offset maps straight
	 * to its chunk.
	 */
	private HashMap<Integer, FileChip> mFileChipMap = null;
	private Thread mReceiveThread = null;

	public RsUdpDc(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
		super(rsListener, fileInfo, serverInfo);
		mStartIndex = 0;
		mLastDataSize = 0;
		try {
			HandleMachineId();
		} catch (Exception e) {
			e.printStackTrace();
			// Returns before HandleUDP, so no socket exists after this failure.
			rsListener.onEnd(serverInfo, fileInfo, -1, "生成仪器编号数组时异常，无法处理");
			return;
		}
		HandleUDP();
		if (mSocket == null || mSocket.isClosed()) {
			rsListener.onEnd(serverInfo, fileInfo, -2, "创建Socket套接字异常");
			closeSocket();
			return;
		}
		// Only reports -4 here; uploadFile repeats the check and also closes the socket.
		if(server == null)
		{
			rsListener.onEnd(serverInfo, fileInfo, -4, "无法在服务器集合中找到对应的服务器元素，请获取服务器列表后再次上传");
		}
	}

	private void HandleMachineId() throws Exception {
		mMachineIdArray = new byte[16];
		// GB2312 bytes are truncated to 16 or left zero-padded, so the id field is always exactly
		// 16 bytes.
		byte[] temp = fileInfo.getMachineId().getBytes("GB2312");
		System.arraycopy(temp, 0, mMachineIdArray, 0, Math.min(temp.length, 16));
		// Chunk frames copy 72 bytes from this sign, so it must encode to at least 72 bytes.
		mFileSign = TimeUtil.getUploadFileSign72().getBytes("GB2312");
		fileLength = data.length;
	}

	@Override
	public void uploadFile() {
		super.uploadFile();
		if(server == null)
		{
			rsListener.onEnd(serverInfo, fileInfo, -4, "无法在服务器集合中找到对应的服务器元素，请获取服务器列表后再次上传");
			closeSocket();
			return;
		}

		if (isNormalConnectToServer()) {
			Log.i("RsUdpDc--uploadFile", "与服务器测试连接通过，可以愉快的传输数据了");
		} else {
			closeSocket();
			rsListener.onEnd(serverInfo, fileInfo, -6, "服务器未响应登录消息");
			return;
		}
		mFileChipMap = new HashMap<Integer, FileChip>();
		// Each call advances the cursor and returns null past the end, so this builds every chunk
		// before any send.
		while (true) {
			byte[] dataArray = createUploadFileArray();
			if (dataArray == null) {
				break;
			}
			FileChip fileChip = new FileChip();
			fileChip.dataChip = dataArray;
			fileChip.startIndex = mStartIndex;
			mFileChipMap.put(mStartIndex, fileChip);
		}
		progressTotalLength = mFileChipMap.size();

		mNeedUploadProcessGoOn = true;
		mIsReceiveFinishPackage = false;
		mReceiveThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (mNeedUploadProcessGoOn) {
					try {
						mSocket.receive(mReceivePackage);
						byte[] receiveContent = mReceivePackage.getData();
						int startIndex = getStartIndexResponse(receiveContent);
						if (startIndex == -1) {
							continue;
						}
						// Reaching an offset equal to data.length means the server has every byte,
						// which ends the upload regardless of per-chunk flags.
						if (startIndex == data.length) {
							mIsReceiveFinishPackage = true;
						}
						if (mFileChipMap.containsKey(startIndex)) {
							if (!mFileChipMap.get(startIndex).isReceSuccess) {
								mFileChipMap.get(startIndex).isReceSuccess = true;
								progressCurrentLength++;
								if (progressTotalLength == 0) {
									rsListener.onProgress(0);
								} else {
									// Integer percentage, e.g. 2 of 3 chunks acknowledged gives
									// 2*100/3 = 66.
									int progress = progressCurrentLength * 100 / progressTotalLength;
									rsListener.onProgress(Math.min(progress, 100));
								}
							}
						} else {
							Log.e("上传情况--收到无效的起始位置", startIndex + "");
						}
						if (mIsReceiveFinishPackage) {
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		mReceiveThread.start();

		mCurrentUploadTimes = 0;
		// A round is one send pass and a check, then a resend pass and a second check. In the very
		// first pass each chunk goes out once, and every later pass sends each unacknowledged
		// chunk three times. The loop stops on success or after 5 rounds whose checks both fail.
		while (true) {
			uploadPackage(mCurrentUploadTimes == 0);
			if (checkAllPackageUploadStatus()) {
				break;
			} else {
				uploadPackage(false);
				if (checkAllPackageUploadStatus()) {
					Log.i("动测上传", "已收到结束包");
					break;
				} else {
					Log.i("动测上传", "未收到结束包");
					mCurrentUploadTimes++;
				}
			}
			if (mCurrentUploadTimes >= 5) {
				break;
			}
		}
		closeUploadAndReceiveThread();
		if (mIsReceiveFinishPackage) {
			rsListener.onEnd(serverInfo, fileInfo, 0, "上传成功");
		} else {
			rsListener.onEnd(serverInfo, fileInfo, -7, "上传失败，未收到结束包，请尝试重新上传");
		}
	}

	private void closeUploadAndReceiveThread() {
		mNeedUploadProcessGoOn = false;
		// Interrupting does not end a blocked receive, so this spins until receive returns or hits
		// its 3 s timeout and the thread sees the cleared flag. The socket is closed only
		// afterwards.
		while (mReceiveThread != null && mReceiveThread.isAlive()) {
			mReceiveThread.interrupt();
		}
		closeSocket();
	}

	/**
	 * Each chunk is followed by a 5 ms pause and the whole pass by 1 s, giving the receive thread
	 * time to record acknowledgements before the check.
	 */
	private void uploadPackage(boolean isFirst) {
		Iterator<Integer> iter = mFileChipMap.keySet().iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			if (!isFirst && mFileChipMap.get(key).isReceSuccess) {
				continue;
			}
			mSendPackage.setData(mFileChipMap.get(key).dataChip);
			mSendPackage.setLength(mFileChipMap.get(key).dataChip.length);
			int count = 1;
			if (!isFirst) {
				count = 3;
			}
			for (int i = 0; i < count; i++) {
				try {
					mSocket.send(mSendPackage);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True as soon as the end offset was reported, even if individual chunk flags were never set.
	 */
	private boolean checkAllPackageUploadStatus() {
		if (mIsReceiveFinishPackage) {
			return true;
		}
		Iterator<Integer> iter = mFileChipMap.keySet().iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			if (!mFileChipMap.get(key).isReceSuccess) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the offset after the first 0xAB byte that has four readable bytes at +96, or -1 when
	 * no such byte exists. The buffer is the full 1024-byte receive array.
	 */
	private int getStartIndexResponse(byte[] receiveContent) {
		byte[] temp = receiveContent;
		for (int i = 0; i < temp.length; i++) {
			if (temp[i] == (byte) 0xAB) {
				// 上传的起始位置标识(4byte)位于0xAB头之后第96字节处
				if (i + 96 < temp.length - 4) {
					return BitConverter.ToInt32(temp, i + 96);
				}
			}
		}
		return -1;
	}

	class FileChip {
		int startIndex;
		byte[] dataChip;
		/**
		 * Volatile because the receive thread writes it while the sending thread reads it.
		 */
		volatile boolean isReceSuccess = false;
	}

	private void HandleUDP() {
		try {
			mSocket = new DatagramSocket();
			// Every receive waits at most 3 s, which bounds the login retries and lets the receive
			// thread re-check its loop flag.
			mSocket.setSoTimeout(3 * 1000);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		byte[] receiveArray = new byte[1024];
		mReceivePackage = new DatagramPacket(receiveArray, 1024);
	}

	private boolean isNormalConnectToServer() {
		// Frame layout: 0xAB head, 0x40 command, 16-byte id, two zero length bytes, checksum, 0xAB
		// tail.
		byte[] currentMsg = new byte[22];
		currentMsg[0] = (byte) 0xAB;
		currentMsg[1] = (byte) 0x40;
		System.arraycopy(mMachineIdArray, 0, currentMsg, 2, 16);
		currentMsg[18] = 0;
		currentMsg[19] = 0;
		// 校验和
		int checkSum = 0;
		// Runs while bytes 20 and 21 are still zero, so the checksum and tail do not feed into it.
		// The sum wraps to a signed byte, has 85 subtracted, and is negated into byte 20.
		for (int i = 0; i < currentMsg.length; i++) {
			checkSum = (byte) (checkSum + currentMsg[i]);
		}
		checkSum = checkSum - 85;
		currentMsg[20] = (byte) ((byte) checkSum * -1);
		currentMsg[21] = (byte) 0xAB;

		// Any reply counts as a successful login; its content is not checked.
		byte[] requestResult = sendPackageAndGetResult(currentMsg);
		if (requestResult != null) {
			byte[] temp = new byte[16];
			System.arraycopy(requestResult, 20, temp, 0, 16);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Makes up to 10 send/receive attempts, each waiting up to 3 s. The result is the shared
	 * receive buffer, not a copy, so the next receive overwrites it.
	 */
	private byte[] sendPackageAndGetResult(byte[] sendContent) {
		int count = 10;
		try {
			mSendPackage = new DatagramPacket(sendContent, sendContent.length, new InetSocketAddress(server.ServerIP,
					Integer.parseInt(server.ServerPort)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		while (count > 0) {
			try {
				mSocket.send(mSendPackage);
				mSocket.receive(mReceivePackage);
				return mReceivePackage.getData();
			} catch (Exception e) {
				count--;
				e.printStackTrace();
			}
		}
		return null;
	}

	private byte[] createUploadFileArray() {

		mStartIndex += mLastDataSize;
		// Chunks hold at most 432 bytes. For 1000 bytes the starts are 0, 432 and 864, with sizes
		// 432, 432 and 136. The fourth call gives size 0 and returns null.
		mLastDataSize = Math.min((data.length - mStartIndex), 432);
		if (mLastDataSize <= 0) {
			return null;
		}
		// 0xAB头(1byte) + 0x41命令码(1byte) + 仪器编号(16byte) + 数据长度(2byte) +
		// 时间标签(要上传的文件名--72byte)+文件大小(4byte)+上传的起始位置标识(4byte)+上传的数据内容+校验(1byte)+0xAB尾(1byte)
		int dataSize = 1 + 1 + 16 + 2 + 72 + 4 + 4 + mLastDataSize + 1 + 1;
		byte[] currentMsg = new byte[dataSize];
		currentMsg[0] = (byte) 0xAB;
		currentMsg[1] = (byte) 0x41;
		for (int i = 0; i < 16; i++) {
			currentMsg[i + 1 + 1] = mMachineIdArray[i];
		}
		// The length field counts the payload plus the 80 bytes of sign, file size and offset, so
		// a 432-byte chunk gives 512. A 432-byte chunk makes a 534-byte frame.
		byte[] temp = UshortToBytes(mLastDataSize + 80);
		for (int i = 0; i < 2; i++) {
			currentMsg[i + 1 + 1 + 16] = temp[i];
		}
		for (int i = 0; i < 72; i++) {
			currentMsg[i + 1 + 1 + 16 + 2] = mFileSign[i];
		}
		temp = BitConverter.GetBytes(fileLength);
		for (int i = 0; i < 4; i++) {
			currentMsg[i + 1 + 1 + 16 + 2 + 72] = temp[i];
		}
		temp = BitConverter.GetBytes(mStartIndex);
		for (int i = 0; i < 4; i++) {
			currentMsg[i + 1 + 1 + 16 + 2 + 72 + 4] = temp[i];
		}
		temp = new byte[mLastDataSize];
		System.arraycopy(data, mStartIndex, temp, 0, temp.length);
		for (int i = 0; i < temp.length; i++) {
			currentMsg[i + 1 + 1 + 16 + 2 + 72 + 4 + 4] = temp[i];
		}
		int checkSum = 0;
		for (int i = 0; i < currentMsg.length; i++) {
			checkSum = (byte) (checkSum + currentMsg[i]);
		}
		checkSum = checkSum - 85;
		// Same checksum as the login frame; the last two slots are still zero when it is summed.
		currentMsg[temp.length + 1 + 1 + 16 + 2 + 72 + 4 + 4] = (byte) ((byte) checkSum * -1);
		currentMsg[temp.length + 1 + 1 + 16 + 2 + 72 + 4 + 4 + 1] = (byte) 0xAB;
		return currentMsg;
	}

	/**
	 * Parses a record stream: each record has a one-byte label, a one-byte type and a 16-bit size,
	 * followed by a value whose reading advances _pos.
	 */
	public class PitData {

		private final static byte DATATYPE_FILEHEAD = 1;
		private final static byte DATATYPE_PROJECTINFO = 2;
		private final static byte DATATYPE_CHANNEL = 3;
		private final static byte DATATYPE_CHANNEL_PARAMETER = 4;
		private final static byte DATATYPE_CHANNEL_DATA = 5;
		private final static byte DATATYPE_CHANNEL_ANALYSISRESULT = 6;

		public byte InfoLabel;
		public byte DataType;
		public int DataSize;

		private byte[] _file;
		private int _pos;

		public PitData(byte[] fileStream) {
			_file = fileStream;
			_pos = 0;
		}

		public void Next() {
			InfoLabel = _file[_pos];
			DataType = _file[_pos + 1];
			// DataSize is a value count for strings (two bytes per char) and a byte count for
			// fixed-size values.
			DataSize = BitConverter.ToInt16(_file, _pos + 2);
			_pos = _pos + 4;
		}

		public void IgnoreValue() {
			_pos = _pos + DataSize;
		}

		public void IgnoreString() {
			_pos = _pos + DataSize * 2;
		}

		public void IgnoreAD() throws Exception {
			int ADCount = GetInt();
			_pos = _pos + ADCount * 8;
		}

		public String GetString() {
			char[] data = new char[DataSize];
			for (int i = 0; i < DataSize; i++) {
				// Each char is built little-endian from two bytes, i.e. UTF-16LE.
				data[i] = (char) ((_file[_pos] & 0xFF) + (_file[_pos + 1] & 0xFF) * 256);
				_pos = _pos + 2;
			}
			return new String(data);
		}

		public int GetInt() throws Exception {
			if (DataSize != 4)
				throw new Exception("解析 PTE 文件出现异常(GetInt)。");
			_pos = _pos + 4;
			// _pos is advanced first, so the read uses _pos - 4 to get the same start.
			return BitConverter.ToInt32(_file, _pos - 4);
		}

		public double GetDouble() throws Exception {
			if (DataSize != 8) {
				throw new Exception("解析 PTE 文件出现异常(GetDouble)。");
			}
			_pos = _pos + 8;
			return BitConverter.ToDouble(_file, _pos - 8);
		}

		public String GetTimeString() throws Exception {
			if (DataSize != 16) {
				throw new Exception("解析 PTE 文件出现异常(GetTime)。");
			}

			String timesString = BitConverter.SYSTEMTIMEToString(_file, _pos);
			_pos = _pos + 16;
			return timesString;
		}

		public byte[] GetAD(int ADCount, double enlarge) {
			Double[] ri = new Double[ADCount];
			Double max = Double.MIN_VALUE;
			Double min = Double.MAX_VALUE;

			for (int i = 0; i < ADCount; i++) {
				ri[i] = BitConverter.ToDouble(_file, _pos);
				if (max < ri[i]) {
					max = ri[i];
				}
				if (min > ri[i]) {
					min = ri[i];
				}
				_pos = _pos + 8;
			}

			// Scales by the larger of max and -min. For values {-2, 1} the range is 2, k is
			// 14745.6, and -2 becomes -29491, stored low byte first.
			double range = max < -min ? -min : max;
			double k = 29491.2 / range;

			byte[] ad = new byte[ADCount * 2];

			for (int i = 0; i < ADCount; i++) {
				int v = (int) (ri[i] * k);
				ad[i * 2] = (byte) (v & 0xff);
				ad[i * 2 + 1] = (byte) ((v >> 8) & 0xff);
			}

			return ad;
		}

		public boolean IsEof() {
			return _file.length <= _pos;
		}

		/**
		 * Reads records while DataType is 1. Labels 0, 2 and 4 are skipped, label 3 decides by
		 * comparing its string to "PITE", and any other label or a read past the array end yields
		 * false.
		 */
		public boolean isPitFile() {
			try {
				do {
					Next();
					switch (InfoLabel) {
					case 0:
						break;
					case 2:
						IgnoreString();
						break;
					case DATATYPE_CHANNEL:
						return GetString().equalsIgnoreCase("PITE");
					case DATATYPE_CHANNEL_PARAMETER:
						IgnoreValue();
						break;
					default:
						return false;
					}
				} while (DataType == DATATYPE_FILEHEAD);
			} catch (Exception ex) {
				return false;
			}

			return false;
		}

	}

	private void closeSocket() {
		if (mSocket != null && !mSocket.isClosed()) {
			mSocket.close();
		}
	}

	public static byte[] UshortToBytes(int a) {
		byte[] b = new byte[2];
		// Little-endian low 16 bits, e.g. 512 gives {0x00, 0x02}.
		b[0] = (byte) a;
		b[1] = (byte) (a >> 8);
		return b;
	}
}
