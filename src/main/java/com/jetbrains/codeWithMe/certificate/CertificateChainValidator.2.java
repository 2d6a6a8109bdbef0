package com.jetbrains.codeWithMe.certificate;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class CertificateChainValidator {
    private static final String algorithmName;
    public static final String providerName;
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;

    // Joins the given byte arrays into one buffer and appends a fixed suffix.
    private static byte[] joinWithSuffix(Collection<byte[]> collection) {
        // Only the low 32 bits of this long reach decryptString, because the call below casts it
        // with (int).
        long seed = 128089430575645L;
        try {
            // The stream grows as needed, so input arrays of any length and count are accepted.
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            // Arrays are written in the collection's iteration order, and that order decides the
            // byte layout. An empty collection yields just the suffix. A null collection or a null
            // element throws NullPointerException.
            for (byte[] bs : collection) {
                bOut.write(bs);
            }
            // The suffix is the decoded string from the shared table, encoded as UTF-8. Each
            // (char) cast of a negative constant gives an unsigned value from 0 to 65535 before it
            // is added to the int, so both arguments are fixed at compile time.
            bOut.write(decryptString(620878590 + (char) -25177, 620878590 + (char) -30007, (int) seed).getBytes(StandardCharsets.UTF_8));
            return bOut.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the same exception object unchanged. It adds no wrapping and does not throw.
     */
    private static Exception passThrough(Exception exception) {
        return exception;
    }

    // Decodes the encrypted string selected by the arguments and caches the result.
    private static String decryptString(int indexPart, int keyPart, int seed) {
        // The & 65535 keeps the index in 0 to 65535. It must also be below
        // encryptedStrings.length, or the lookup throws ArrayIndexOutOfBoundsException.
        int index = (((indexPart ^ seed) ^ 12969) & 65535);
        // A slot is decoded at most once. Later calls return the cached instance. Two threads that
        // reach a null slot together may each decode and store it, and both write the same
        // interned value.
        if (decryptedStrings[index] == null) {
            // An empty encrypted string throws ArrayIndexOutOfBoundsException here, because
            // chars[0] is read next. It works on a copy, so the entry in encryptedStrings is left
            // unchanged.
            char[] chars = encryptedStrings[index].toCharArray();

            int tableValue;
            // Only the low 8 bits of the first char choose the case, so there are exactly 256
            // possible selectors. Cases 0 to 254 are listed, and 255 falls through to default.
            switch (chars[0] & 255) {
                case 0:
                    tableValue = 65;
                    break;
                case 1:
                    tableValue = 127;
                    break;
                case 2:
                    tableValue = 3;
                    break;
                case 3:
                    tableValue = 27;
                    break;
                case 4:
                    tableValue = 112;
                    break;
                case 5:
                    tableValue = 25;
                    break;
                case 6:
                    tableValue = 157;
                    break;
                case 7:
                    tableValue = 76;
                    break;
                case 8:
                    tableValue = 158;
                    break;
                case 9:
                    tableValue = 212;
                    break;
                case 10:
                    tableValue = 105;
                    break;
                case 11:
                    tableValue = 222;
                    break;
                case 12:
                    tableValue = 9;
                    break;
                case 13:
                    tableValue = 210;
                    break;
                case 14:
                    tableValue = 237;
                    break;
                case 15:
                    tableValue = 61;
                    break;
                case 16:
                    tableValue = 142;
                    break;
                case 17:
                    tableValue = 109;
                    break;
                case 18:
                    tableValue = 78;
                    break;
                case 19:
                    tableValue = 153;
                    break;
                case 20:
                    tableValue = 22;
                    break;
                case 21:
                    tableValue = 239;
                    break;
                case 22:
                    tableValue = 224;
                    break;
                case 23:
                    tableValue = 98;
                    break;
                case 24:
                    tableValue = 235;
                    break;
                case 25:
                    tableValue = 28;
                    break;
                case 26:
                    tableValue = 89;
                    break;
                case 27:
                    tableValue = 130;
                    break;
                case 28:
                    tableValue = 137;
                    break;
                case 29:
                    tableValue = 128;
                    break;
                case 30:
                    tableValue = 31;
                    break;
                case 31:
                    tableValue = 249;
                    break;
                case 32:
                    tableValue = 156;
                    break;
                case 33:
                    tableValue = 227;
                    break;
                case 34:
                    tableValue = 238;
                    break;
                case 35:
                    tableValue = 172;
                    break;
                case 36:
                    tableValue = 132;
                    break;
                case 37:
                    tableValue = 42;
                    break;
                case 38:
                    tableValue = 118;
                    break;
                case 39:
                    tableValue = 45;
                    break;
                case 40:
                    tableValue = 60;
                    break;
                case 41:
                    tableValue = 165;
                    break;
                case 42:
                    tableValue = 143;
                    break;
                case 43:
                    tableValue = 100;
                    break;
                case 44:
                    tableValue = 195;
                    break;
                case 45:
                    tableValue = 122;
                    break;
                case 46:
                    tableValue = 88;
                    break;
                case 47:
                    tableValue = 86;
                    break;
                case 48:
                    tableValue = 62;
                    break;
                case 49:
                    tableValue = 199;
                    break;
                case 50:
                    tableValue = 35;
                    break;
                case 51:
                    tableValue = 126;
                    break;
                case 52:
                    tableValue = 40;
                    break;
                case 53:
                    tableValue = 180;
                    break;
                case 54:
                    tableValue = 103;
                    break;
                case 55:
                    tableValue = 46;
                    break;
                case 56:
                    tableValue = 196;
                    break;
                case 57:
                    tableValue = 32;
                    break;
                case 58:
                    tableValue = 72;
                    break;
                case 59:
                    tableValue = 21;
                    break;
                case 60:
                    tableValue = 233;
                    break;
                case 61:
                    tableValue = 134;
                    break;
                case 62:
                    tableValue = 204;
                    break;
                case 63:
                    tableValue = 56;
                    break;
                case 64:
                    tableValue = 23;
                    break;
                case 65:
                    tableValue = 34;
                    break;
                case 66:
                    tableValue = 133;
                    break;
                case 67:
                    tableValue = 68;
                    break;
                case 68:
                    tableValue = 155;
                    break;
                case 69:
                    tableValue = 198;
                    break;
                case 70:
                    tableValue = 101;
                    break;
                case 71:
                    tableValue = 140;
                    break;
                case 72:
                    tableValue = 94;
                    break;
                case 73:
                    tableValue = 58;
                    break;
                case 74:
                    tableValue = 161;
                    break;
                case 75:
                    tableValue = 107;
                    break;
                case 76:
                    tableValue = 243;
                    break;
                case 77:
                    tableValue = 163;
                    break;
                case 78:
                    tableValue = 50;
                    break;
                case 79:
                    tableValue = 5;
                    break;
                case 80:
                    tableValue = 92;
                    break;
                case 81:
                    tableValue = 4;
                    break;
                case 82:
                    tableValue = 114;
                    break;
                case 83:
                    tableValue = 10;
                    break;
                case 84:
                    tableValue = 91;
                    break;
                case 85:
                    tableValue = 207;
                    break;
                case 86:
                    tableValue = 245;
                    break;
                case 87:
                    tableValue = 19;
                    break;
                case 88:
                    tableValue = 113;
                    break;
                case 89:
                    tableValue = 102;
                    break;
                case 90:
                    tableValue = 218;
                    break;
                case 91:
                    tableValue = 15;
                    break;
                case 92:
                    tableValue = 219;
                    break;
                case 93:
                    tableValue = 244;
                    break;
                case 94:
                    tableValue = 79;
                    break;
                case 95:
                    tableValue = 236;
                    break;
                case 96:
                    tableValue = 182;
                    break;
                case 97:
                    tableValue = 124;
                    break;
                case 98:
                    tableValue = 174;
                    break;
                case 99:
                    tableValue = 6;
                    break;
                case 100:
                    tableValue = 125;
                    break;
                case 101:
                    tableValue = 38;
                    break;
                case 102:
                    tableValue = 187;
                    break;
                case 103:
                    tableValue = 30;
                    break;
                case 104:
                    tableValue = 80;
                    break;
                case 105:
                    tableValue = 59;
                    break;
                case 106:
                    tableValue = 48;
                    break;
                case 107:
                    tableValue = 95;
                    break;
                case 108:
                    tableValue = 228;
                    break;
                case 109:
                    tableValue = 47;
                    break;
                case 110:
                    tableValue = 179;
                    break;
                case 111:
                    tableValue = 147;
                    break;
                case 112:
                    tableValue = 54;
                    break;
                case 113:
                    tableValue = 123;
                    break;
                case 114:
                    tableValue = 205;
                    break;
                case 115:
                    tableValue = 63;
                    break;
                case 116:
                    tableValue = 8;
                    break;
                case 117:
                    tableValue = 145;
                    break;
                case 118:
                    tableValue = 192;
                    break;
                case 119:
                    tableValue = 169;
                    break;
                case 120:
                    tableValue = 209;
                    break;
                case 121:
                    tableValue = 183;
                    break;
                case 122:
                    tableValue = 154;
                    break;
                case 123:
                    tableValue = 111;
                    break;
                case 124:
                    tableValue = 148;
                    break;
                case 125:
                    tableValue = 186;
                    break;
                case 126:
                    tableValue = 234;
                    break;
                case 127:
                    tableValue = 150;
                    break;
                case 128:
                    tableValue = 194;
                    break;
                case 129:
                    tableValue = 83;
                    break;
                case 130:
                    tableValue = 120;
                    break;
                case 131:
                    tableValue = 1;
                    break;
                case 132:
                    tableValue = 229;
                    break;
                case 133:
                    tableValue = 33;
                    break;
                case 134:
                    tableValue = 57;
                    break;
                case 135:
                    tableValue = 135;
                    break;
                case 136:
                    tableValue = 81;
                    break;
                case 137:
                    tableValue = 197;
                    break;
                case 138:
                    tableValue = 121;
                    break;
                case 139:
                    tableValue = 108;
                    break;
                case 140:
                    tableValue = 215;
                    break;
                case 141:
                    tableValue = 230;
                    break;
                case 142:
                    tableValue = 144;
                    break;
                case 143:
                    tableValue = 26;
                    break;
                case 144:
                    tableValue = 146;
                    break;
                case 145:
                    tableValue = 189;
                    break;
                case 146:
                    tableValue = 70;
                    break;
                case 147:
                    tableValue = 64;
                    break;
                case 148:
                    tableValue = 106;
                    break;
                case 149:
                    tableValue = 7;
                    break;
                case 150:
                    tableValue = 168;
                    break;
                case 151:
                    tableValue = 97;
                    break;
                case 152:
                    tableValue = 162;
                    break;
                case 153:
                    tableValue = 82;
                    break;
                case 154:
                    tableValue = 67;
                    break;
                case 155:
                    tableValue = 131;
                    break;
                case 156:
                    tableValue = 84;
                    break;
                case 157:
                    tableValue = 176;
                    break;
                case 158:
                    tableValue = 115;
                    break;
                case 159:
                    tableValue = 211;
                    break;
                case 160:
                    tableValue = 36;
                    break;
                case 161:
                    tableValue = 201;
                    break;
                case 162:
                    tableValue = 170;
                    break;
                case 163:
                    tableValue = 75;
                    break;
                case 164:
                    tableValue = 14;
                    break;
                case 165:
                    tableValue = 152;
                    break;
                case 166:
                    tableValue = 37;
                    break;
                case 167:
                    tableValue = 24;
                    break;
                case 168:
                    tableValue = 200;
                    break;
                case 169:
                    tableValue = 117;
                    break;
                case 170:
                    tableValue = 53;
                    break;
                case 171:
                    tableValue = 149;
                    break;
                case 172:
                    tableValue = 93;
                    break;
                case 173:
                    tableValue = 241;
                    break;
                case 174:
                    tableValue = 246;
                    break;
                case 175:
                    tableValue = 29;
                    break;
                case 176:
                    tableValue = 252;
                    break;
                case 177:
                    tableValue = 254;
                    break;
                case 178:
                    tableValue = 0;
                    break;
                case 179:
                    tableValue = 160;
                    break;
                case 180:
                    tableValue = 167;
                    break;
                case 181:
                    tableValue = 17;
                    break;
                case 182:
                    tableValue = 51;
                    break;
                case 183:
                    tableValue = 90;
                    break;
                case 184:
                    tableValue = 20;
                    break;
                case 185:
                    tableValue = 2;
                    break;
                case 186:
                    tableValue = 240;
                    break;
                case 187:
                    tableValue = 129;
                    break;
                case 188:
                    tableValue = 52;
                    break;
                case 189:
                    tableValue = 247;
                    break;
                case 190:
                    tableValue = 216;
                    break;
                case 191:
                    tableValue = 255;
                    break;
                case 192:
                    tableValue = 141;
                    break;
                case 193:
                    tableValue = 203;
                    break;
                case 194:
                    tableValue = 166;
                    break;
                case 195:
                    tableValue = 18;
                    break;
                case 196:
                    tableValue = 232;
                    break;
                case 197:
                    tableValue = 206;
                    break;
                case 198:
                    tableValue = 214;
                    break;
                case 199:
                    tableValue = 13;
                    break;
                case 200:
                    tableValue = 217;
                    break;
                case 201:
                    tableValue = 175;
                    break;
                case 202:
                    tableValue = 74;
                    break;
                case 203:
                    tableValue = 184;
                    break;
                case 204:
                    tableValue = 250;
                    break;
                case 205:
                    tableValue = 178;
                    break;
                case 206:
                    tableValue = 43;
                    break;
                case 207:
                    tableValue = 225;
                    break;
                case 208:
                    tableValue = 138;
                    break;
                case 209:
                    tableValue = 44;
                    break;
                case 210:
                    tableValue = 73;
                    break;
                case 211:
                    tableValue = 177;
                    break;
                case 212:
                    tableValue = 173;
                    break;
                case 213:
                    tableValue = 251;
                    break;
                case 214:
                    tableValue = 16;
                    break;
                case 215:
                    tableValue = 213;
                    break;
                case 216:
                    tableValue = 110;
                    break;
                case 217:
                    tableValue = 66;
                    break;
                case 218:
                    tableValue = 77;
                    break;
                case 219:
                    tableValue = 226;
                    break;
                case 220:
                    tableValue = 11;
                    break;
                case 221:
                    tableValue = 96;
                    break;
                case 222:
                    tableValue = 193;
                    break;
                case 223:
                    tableValue = 41;
                    break;
                case 224:
                    tableValue = 104;
                    break;
                case 225:
                    tableValue = 248;
                    break;
                case 226:
                    tableValue = 139;
                    break;
                case 227:
                    tableValue = 159;
                    break;
                case 228:
                    tableValue = 190;
                    break;
                case 229:
                    tableValue = 69;
                    break;
                case 230:
                    tableValue = 171;
                    break;
                case 231:
                    tableValue = 208;
                    break;
                case 232:
                    tableValue = 136;
                    break;
                case 233:
                    tableValue = 151;
                    break;
                case 234:
                    tableValue = 49;
                    break;
                case 235:
                    tableValue = 99;
                    break;
                case 236:
                    tableValue = 12;
                    break;
                case 237:
                    tableValue = 87;
                    break;
                case 238:
                    tableValue = 188;
                    break;
                case 239:
                    tableValue = 164;
                    break;
                case 240:
                    tableValue = 202;
                    break;
                case 241:
                    tableValue = 231;
                    break;
                case 242:
                    tableValue = 223;
                    break;
                case 243:
                    tableValue = 85;
                    break;
                case 244:
                    tableValue = 181;
                    break;
                case 245:
                    tableValue = 119;
                    break;
                case 246:
                    tableValue = 185;
                    break;
                case 247:
                    tableValue = 221;
                    break;
                case 248:
                    tableValue = 55;
                    break;
                case 249:
                    tableValue = 116;
                    break;
                case 250:
                    tableValue = 191;
                    break;
                case 251:
                    tableValue = 39;
                    break;
                case 252:
                    tableValue = 71;
                    break;
                case 253:
                    tableValue = 220;
                    break;
                case 254:
                    tableValue = 242;
                    break;
                default:
                    tableValue = 253;
                    break;
            }
            // The same offset is subtracted from both key bytes below. Changing one table entry
            // changes the output of every string whose first char selects it.
            int offset = tableValue;
            // The low byte of keyPart ^ seed, minus the offset, wrapped into 0 to 255. For
            // example, a byte of 10 with offset 65 gives -55, and adding 256 gives 201.
            int evenKey = (((keyPart ^ seed) & 255) - offset);
            if (evenKey < 0) {
                evenKey += 256;
            }
            // The same idea applies to the second byte of keyPart ^ seed. Bits above 16 are
            // dropped by & 65535, and >>> 8 moves bits 8 to 15 down to 0 to 7.
            int oddKey = ((((keyPart ^ seed) & 65535) >>> 8) - offset);
            if (oddKey < 0) {
                oddKey += 256;
            }
            int pos = 0;
            // Even and odd positions use two separate key streams, so each half depends only on
            // its own earlier characters.
            while (pos < chars.length) {
                if (pos % 2 == 0) {
                    // The key is at most 255, so the XOR changes only the low 8 bits of the char,
                    // and any higher bits pass through unchanged.
                    chars[pos] = (char) (chars[pos] ^ evenKey);
                    // The key is rotated right by 3 within 8 bits and then mixed with the char
                    // just decoded, not the encoded one. For example, a key of 1 rotates to 32,
                    // since 1 >>> 3 is 0 and 1 << 5 is 32. That value is then XORed with the
                    // decoded char and masked to 0 to 255. Because of this chaining, a single
                    // wrong char corrupts every later char on the same parity.
                    evenKey = (((evenKey >>> 3) | (evenKey << 5)) ^ chars[pos]) & 255;
                } else {
                    // This mirrors the even branch, but uses the odd-position key.
                    chars[pos] = (char) (chars[pos] ^ oddKey);
                    // This is the same 8-bit rotate-and-mix step, applied to the odd key.
                    oddKey = (((oddKey >>> 3) | (oddKey << 5)) ^ chars[pos]) & 255;
                }
                pos++;
            }
            // Interning makes equal decoded strings share one instance across the JVM, so identity
            // comparisons with other interned literals hold.
            decryptedStrings[index] = new String(chars).intern();
        }
        return decryptedStrings[index];
    }

    // Throws any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates unchanged even
        // when it is checked. The RuntimeException return type is never produced. It only lets
        // callers write "throw rethrow$(t)" so the compiler sees the path end.
        throw (T) thrown;
    }
}
