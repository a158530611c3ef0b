/*
 * Decodes a stream of variable-length bit codes into bytes, returning one decoded byte per read
 * call and -1 once no bits remain. Bits are taken most significant first from a 128-byte buffer
 * refilled from source, and bitPosition counts the bits consumed in that buffer. read moves unread
 * bytes to the front whenever the 4-byte window would run past the valid bytes. It then tries code
 * lengths from 3 to 19 in turn, binary-searching codeTable and returning the byte at the same
 * place in symbolTable.
 */
import java.io.IOException;
import java.io.InputStream;

public final class HuffmanInputStream extends InputStream {
   // Codes per code length (sorted for binary search) and the byte each code decodes to.
   private static int[][] codeTable = new int[][]{{}, {}, {}, {10, 11}, {16, 19, 28},
         {35, 36, 48, 50, 51, 53, 55, 60, 61, 63}, {75, 104, 116, 119},
         {136, 149, 197, 211, 216, 217, 234, 235, 237, 248, 251},
         {274, 276, 278, 279, 297, 393, 398, 420, 437, 438, 439, 473, 499, 501}, {554, 592, 784, 795, 843, 872, 996},
         {1100, 1102, 1111, 1570, 1584, 1585, 1587, 1597, 1599, 1685, 1888, 1889, 1994, 2001},
         {2202, 2203, 2206, 2207, 2220, 2372, 2374, 3142, 3143, 3172, 3173, 3176, 3177, 3178, 3192, 3193, 3196, 3197,
         3369, 3492, 3494, 3495, 3781, 3783, 3990, 3991, 4005, 4006, 4007},
         {4443, 4746, 4747, 4751, 6359, 6987, 7564, 7565, 8000, 8001, 8002, 8003, 8008, 8009},
         {8885, 9500, 12717, 13472, 13473, 13973, 15121, 15122}, {17768, 17769, 19003, 25432, 27944, 27945, 30240},
         {38004, 50866, 50867, 53899, 60482, 60492, 60493, 60494}, {107792, 120990, 120991},
         {152020, 152021, 152022, 152023}, {431178, 483871},
         {862344, 862345, 862346, 862347, 862348, 862349, 862350, 862351, 862352, 862353, 862354, 862355, 862358,
         862359, 862360, 862361, 862362, 862363, 862364, 862365, 862366, 862367, 862368, 862369, 862370, 862371,
         862372, 862373, 862374, 862375, 862376, 862377, 862378, 862379, 862380, 862381, 862382, 862383, 862400,
         862401, 862402, 862403, 862404, 862405, 862406, 862407, 862408, 862409, 862410, 862411, 862412, 862413,
         862414, 862415, 862416, 862417, 862418, 862419, 862420, 862421, 862422, 862423, 862424, 862425, 862426,
         862427, 862428, 862429, 862430, 862431, 862432, 862433, 862434, 862435, 862436, 862437, 862438, 862439,
         862440, 862441, 862442, 862443, 862444, 862445, 862446, 862447, 862448, 862449, 862450, 862451, 862452,
         862453, 862454, 862455, 862456, 862457, 862458, 862459, 862460, 862461, 862462, 862463, 967728, 967729,
         967730, 967731, 967732, 967733, 967734, 967735, 967736, 967737, 967738, 967739, 967740, 967741}};
   /**
    * Parallel to codeTable: symbolTable[L][i] is the byte for codeTable[L][i], so each row must
    * keep the length and order of its code row. Bytes are stored signed and returned masked to
    * 0..255.
    */
   private static byte[][] symbolTable = new byte[][]{{}, {}, {}, {0, 32}, {97, 116, 101},
         {108, 117, 100, 109, 104, 114, 115, 105, 111, 110}, {49, 102, 99, 46},
         {50, 51, -3, 107, 95, 1, 121, 98, 119, 112, 103}, {55, 10, 84, 56, 48, 57, 6, 54, 2, 53, 118, 52, 25, 44},
         {83, 8, 73, 7, 45, 24, 120}, {70, 5, 87, 75, 9, 3, 66, 67, 68, 77, 65, 63, 72, 4},
         {38, 47, 29, 16, 33, 12, 17, 20, 76, 21, -28, 74, 79, 82, 71, 78, 13, 69, 113, 19, 122, 27, 58, 41, 89, 106,
         26, 80, 40}, {90, 37, 31, 22, 14, 30, 39, 23, 18, 86, 11, 28, 34, 15}, {42, 59, -10, 43, 35, 88, 36, 85},
         {91, 92, 62, 81, 64, 61, 60}, {124, -93, 127, 93, 125, 94, 123, 96}, {-15, -84, 126}, {-23, -19, -59, -65},
         {-4, -27},
         {-82, -87, -72, -71, -89, -90, -91, -92, -2, -1, -6, -5, -112, -12, -124, -125, -111, -98, -118, -120, -20,
         -17, -53, -54, -63, -64, -97, -99, -102, -101, -68, -67, -36, -35, -80, -79, -96, -94, -103, -31, -25, -26,
         -83, -81, -34, -33, -100, -22, -11, -9, -8, -7, -24, -21, -66, -88, -78, -77, -70, -95, -116, -117, -61,
         -62, -113, -114, -74, -73, -85, -86, -115, -51, -38, -37, -127, -41, -44, -43, -47, -42, -45, -48, -57, -58,
         -119, -60, -110, -109, -106, -105, -49, -50, -55, -56, -104, -32, -29, -30, -14, -13, -18, -16, -126, -128,
         -76, -75, -122, -123, -69, -121, -40, -39, -52, -46, -108, -107}};
   private InputStream source;
   private byte[] buffer;
   /**
    * Number of valid bytes at the front of buffer.
    */
   private int bufferLength;
   /**
    * Bit offset of the next code from the start of buffer; it is below 8 right after a compaction.
    */
   private int bitPosition;

   public HuffmanInputStream(InputStream source) {
      this.source = source;
      this.buffer = new byte[128];
      this.bufferLength = 0;
      this.bitPosition = 0;
   }

   public final int read() throws IOException {
      // bitPosition 19, for example, gives byte 2 and bit 3.
      int byteIndex = this.bitPosition >> 3;
      int bitOffset = this.bitPosition & 7;
      // Refills while fewer than five bytes remain from byteIndex, so the window read below stays
      // inside the bytes read so far.
      if(byteIndex + 4 >= this.bufferLength) {
         // Move the unread bytes to the front and refill the buffer.
         int oldLength = this.bufferLength;
         this.bufferLength -= byteIndex;

         for(int i = 0; i < this.bufferLength; ++i) {
            this.buffer[i] = this.buffer[oldLength - this.bufferLength + i];
         }

         // The kept first byte now sits at index 0, so only the bit offset within it remains.
         this.bitPosition = bitOffset;
         int count;
         // Reads until the window's four bytes are in; a read returning -1 (end of source) stops.
         while(this.bufferLength >= 0 && this.bufferLength < 4
               && (count = this.source.read(this.buffer, this.bufferLength, this.buffer.length - this.bufferLength)) > 0) {
            this.bufferLength += count;
         }

         byteIndex = 0;
         // No code starts past the last source bit.
         if(this.bitPosition >= this.bufferLength << 3) {
            return -1;
         }
      }

      // Big-endian 32-bit window. Shifting by bitOffset puts the next code's first bit at the top
      // and leaves at least 25 valid bits, more than the 19 of the longest code.
      int bits = (this.buffer[byteIndex] & 255) << 24 | (this.buffer[byteIndex + 1] & 255) << 16
            | (this.buffer[byteIndex + 2] & 255) << 8 | this.buffer[byteIndex + 3] & 255;
      bits <<= bitOffset;
      // Shifts right one place and sets the top bit, so the value read at length L is a 1 marker
      // followed by L code bits. This keeps codes with leading zeros distinct: bits 001 at length
      // 3 give binary 1001, 9.
      bits = Integer.MIN_VALUE | bits >> 1;
      int length = 3;

      while(true) {
         int code = bits >>> 31 - length;
         // Rows 0 to 2 are empty, which is why the search starts at length 3.
         int[] codes = codeTable[length];
         int low = 0;
         int high = codes.length - 1;

         while(low <= high) {
            // Parsed as (low + high) >>> 1, an unsigned halving of the sum.
            int mid = low + high >>> 1;
            int diff;
            if((diff = codes[mid] - code) < 0) {
               low = mid + 1;
            } else {
               if(diff <= 0) {
                  // Only the L code bits are consumed; the marker bit is not part of the stream.
                  this.bitPosition += length;
                  return symbolTable[length][mid] & 255;
               }

               high = mid - 1;
            }
         }

         // No code of this length matched; try one bit longer.
         ++length;
      }
   }
}
