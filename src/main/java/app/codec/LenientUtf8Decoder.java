/*
 * Decodes UTF-8 bytes into UTF-16 chars by indexing the backing arrays of both buffers, so
 * decodeLoop needs array-backed buffers. It copies a run of ASCII first, then decodes one sequence
 * at a time. A bad sequence goes to handleMalformed, which asks malformedLength how many bytes to
 * reject. A short input or a full output goes to finishResult, which stores the positions and
 * picks the result.
 */
package app.codec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/** A lenient UTF-8 decoder. */
public class LenientUtf8Decoder extends CharsetDecoder {

  public static final Charset UTF8 = Charset.forName("UTF-8");

  public LenientUtf8Decoder() {
    // Both the average and the maximum chars per byte are 1, since four bytes yield at most two
    // chars.
    super(UTF8, 1, 1);
  }

  // Reports OVERFLOW when the pending sequence is complete in the input but does not fit
  // in the output, UNDERFLOW otherwise.
  public static CoderResult finishResult(
      Buffer in, int inPos, int inLimit, Buffer out, int outPos, int error) {
    in.position(inPos);
    out.position(outPos);
    // With error 3, three bytes present but no output room gives OVERFLOW, while only two bytes
    // left gives UNDERFLOW so the caller can supply more input.
    return (error != 0) && ((inLimit - inPos) >= error) ? CoderResult.OVERFLOW
        : CoderResult.UNDERFLOW;
  }

  // Works out how many bytes of the sequence at the buffer's position are malformed.
  public static CoderResult malformedLength(ByteBuffer in, int error) {
    // error is the length decodeLoop classified the lead byte as, or 1 if it starts no sequence;
    // each relative get advances the buffer position.
    switch (error) {
      case 1:
        int b = in.get();
        // Leads 0xF8 to 0xFB here, and 0xFC and 0xFD below, are rejected together with the
        // continuation bytes that follow them; with too few bytes available no verdict is given
        // and UNDERFLOW is returned.
        if ((b >> 2) == -2) {
          if (in.remaining() < 4) {
            return CoderResult.UNDERFLOW;
          }
          for (int i = 1; i < 5; i++) {
            if ((in.get() & 0xc0) != 0x80) {
              return CoderResult.malformedForLength(i);
            }
          }
          return CoderResult.malformedForLength(5);
        } else if ((b >> 1) == -2) {
          if (in.remaining() < 5) {
            return CoderResult.UNDERFLOW;
          }
          for (int i = 1; i < 6; i++) {
            if ((in.get() & 0xc0) != 0x80) {
              return CoderResult.malformedForLength(i);
            }
          }
          return CoderResult.malformedForLength(6);
        } else {
          return CoderResult.malformedForLength(1);
        }

      case 2:
        // An overlong 0xC0 or 0xC1 lead or a bad second byte drops only the lead, so the second
        // byte is decoded afresh.
        return CoderResult.malformedForLength(1);

      case 4:
        // Leads above 0xF4, or 0xF0 and 0xF4 with a second byte outside their allowed ranges, drop
        // one byte; otherwise the valid prefix is dropped, e.g. F0 9F 41 drops 2.
        b = in.get() & 0xff;
        int n = in.get() & 0xff;
        if ((b > 244)
            || ((b == 240) && ((n < 144) || (n > 191)))
            || ((b == 244) && ((n & 0xf0) != 0x80))
            || ((n & 0xc0) != 0x80)) {
          return CoderResult.malformedForLength(1);
        }
        if ((in.get() & 0xc0) != 0x80) {
          return CoderResult.malformedForLength(2);
        }
        return CoderResult.malformedForLength(3);

      case 3:
        b = in.get();
        int n2 = in.get();
        return CoderResult.malformedForLength(((b == (byte) 0xe0) && ((n2 & 0xe0) == 0x80))
            || ((n2 & 0xc0) != 0x80) ? 1 : 2);

      default:
        // Correct implementations should never reach this part.
        throw new IllegalStateException();
    }
  }

  public static CoderResult handleMalformed(
      ByteBuffer in, int inPos, CharBuffer out, int outPos, int error) {
    // inPos is an array index, so arrayOffset is taken off; the second reset undoes the reads of
    // malformedLength so the rejected bytes start at the buffer position.
    in.position(inPos - in.arrayOffset());
    CoderResult cr = malformedLength(in, error);
    in.position(inPos - in.arrayOffset());
    out.position(outPos - out.arrayOffset());
    return cr;
  }

  @Override
  public CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
    // Length of the sequence that could not be decoded yet, 0 when the input is used up.
    int pending = 0;
    byte[] input = in.array();
    int inPos = in.arrayOffset() + in.position();
    int inLimit = in.arrayOffset() + in.limit();
    char[] output = out.array();
    int outPos = out.arrayOffset() + out.position();
    int outLimit = out.arrayOffset() + out.limit();
    // xlen caps the ASCII copy by the smaller free space, so that loop needs no separate input
    // check.
    int xlen = Math.min(inLimit - inPos, outLimit - outPos);
    int outLimit2 = outPos + xlen;
    for (int b; (outPos < outLimit2) && ((b = input[inPos]) >= 0); outPos++, inPos++) {
      output[outPos] = (char) b;
    }
    int b2;
    int c3;
    while (inPos < inLimit) {
      int next = input[inPos];
      if (next < 0) {
        // Signed shifts classify the lead: -2 after >>5 is 0xC0 to 0xDF, after >>4 it is 0xE0 to
        // 0xEF, after >>3 it is 0xF0 to 0xF7.
        if ((next >> 5) == -2) {
          // A sequence cut off by the input limit, or no room for its char, stops the loop with
          // pending set; finishResult tells these cases apart.
          if (((inLimit - inPos) < 2) || (outPos >= outLimit)) {
            pending = 2;
            break;
          }
          int b1 = input[inPos + 1];
          boolean badBytes = ((next & 0x1e) == 0) || ((b1 & 0xc0) != 0x80);
          if (badBytes) {
            return handleMalformed(in, inPos, out, outPos, 2);
          }
          // XOR with 0xF80 cancels the sign-extended bits and the marker bits: C3 A9 gives 0xE9.
          output[outPos++] = (char) ((0xf80 ^ b1) ^ (next << 6));
          inPos += 2;
        } else if ((next >> 4) == -2) {
          if (((inLimit - inPos) < 3) || (outPos >= outLimit)) {
            pending = 3;
            break;
          }
          b2 = input[inPos + 1];
          c3 = input[inPos + 2];
          // Overlong E0 leads fail, but ED followed by 0xA0 to 0xBF passes, so encoded surrogates
          // decode to lone surrogate chars.
          boolean badBytes =
              ((next == (byte) 0xe0) && ((b2 & 0xe0) == 0x80))
                  || ((b2 & 0xc0) != 0x80)
                  || ((c3 & 0xc0) != 0x80);
          if (badBytes) {
            return handleMalformed(in, inPos, out, outPos, 3);
          }
          output[outPos++] =
              (char) (((0x1f80 ^ (next << 12)) ^ (b2 << 6)) ^ c3);
          inPos += 3;
        } else if ((next >> 3) == -2) {
          if (((inLimit - inPos) < 4) || ((outLimit - outPos) < 2)) {
            pending = 4;
            break;
          }
          b2 = input[inPos + 1];
          c3 = input[inPos + 2];
          int b4 = input[inPos + 3];
          int uc =
              (0x7 & next) << 18
                  | (0x3f & b2) << 12
                  | (0x3f & c3) << 6
                  | (0x3f & b4); // NOPMD
          boolean badBytes =
              ((b2 & 0xc0) != 0x80) || ((c3 & 0xc0) != 0x80) || ((b4 & 0xc0) != 0x80);
          if (badBytes || (uc < 0x10000) || (uc > 0x10ffff))
            return handleMalformed(in, inPos, out, outPos, 4);
          // Splits into a surrogate pair: U+1F600 minus 0x10000 is 0xF600, giving 0xD83D then
          // 0xDE00.
          output[outPos++] = (char) (0xd800 | (0x3ff & ((uc - 0x10000) >> 10)));
          output[outPos++] = (char) (0xdc00 | (0x3ff & (uc - 0x10000)));
          inPos += 4;
        } else {
          return handleMalformed(in, inPos, out, outPos, 1);
        }
      } else {
        if (outPos >= outLimit) {
          pending = 1;
          break;
        }
        output[outPos++] = (char) next;
        inPos++;
      }
    }

    return finishResult(in, inPos - in.arrayOffset(), inLimit - in.arrayOffset(), out,
        outPos - out.arrayOffset(), pending);
  }
}
