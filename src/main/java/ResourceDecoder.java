/*
 * Reads named resources out of packed sector files and turns a bit-packed image format into PNG
 * images. loadIndex must run first: it fills the static name, size, sector and offset tables.
 * openEntry uses those tables to open sector file "/res" plus a number and skip to an entry, and
 * readResource then copies the entry's bytes, moving on through the following sector files when an
 * entry spans them. decodeImage reads a header, palette and pixel block, can rewrite the palette,
 * and assembles PNG chunks with CRC32 values for Image.createImage. All state is static and shared
 * by every call.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceDecoder {

	private static int sectorSize = 0; // 扇区文件大小
	private static int resourceCount = 0; // 资源文件总数
	private static int[] contentSize = null; // 文件内容大小
	private static byte[] contentSector = null; // 文件所在扇区索引
	private static int[] contentOffset = null; // 文件内容偏移
	private static String[] resourceNames = null; // 资源文件名称
	private static InputStream resourceStream = null;
	/**
	 * Byte position inside the current sector file; readResource limits its first read to what is
	 * left after it.
	 */
	private static int bufferPointer = 0; // 当前读取位置的指针
	private static int resourceIndex = 0; // 当前读取资源的索引
	// 当前资源文件扇区
	private static int sectorIndex = 0;
	// 颜色替换表：原色与替换色成对存放，以 -1 结束
	private static int[] colorSwaps = { 0x0024ff, 0xff2400, 0x006dff, 0xff6d00, 0x6ab6ff, 0xffb56b, 0x52a1ff, 0xffa351,
			0x3191ff, 0xff9036, 0x187dff, 0xff7e1b, 0x0069ff, 0xff6b00, 0x005dff, 0xff5d00, 0x004cff, 0xff3f00,
			0x003cff, 0xff3000, 0x0030ff, 0xff2100, 0x0020ff, 0xdd2100, 0x0020de, 0xba2100, 0x0020bd, 0x982100,
			0x00209c, 0x752100, 0x002073, 0x522100, 0x002052, 0x522100, -1 };
	// 待解码的图像数据
	private static byte[] byteBuffer = null;
	// 当前读取的位位置
	private static int bitPointer = 0;

	/**
	 * Lookup table for the reflected CRC-32 with polynomial 0xEDB88320, which PNG chunks use;
	 * filled once by the static initializer.
	 */
	private static long[] crcTable;

	static {
		initCRCTable();
	}

	public static final void loadIndex(String indexFileName) {
		try {
			// Index layout: sector size and entry count as ints, then per entry a UTF name, int
			// size, byte sector and int offset. Any exception is swallowed, so the tables may be
			// left partly filled or unset.
			DataInputStream indexStream = new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream(indexFileName));
			// 读取扇区文件大小
			sectorSize = indexStream.readInt();

			// 读取资源文件总数
			resourceCount = indexStream.readInt();

			// 各个资源文件名称
			resourceNames = new String[resourceCount];
			// 资源文件大小
			contentSize = new int[resourceCount];
			// 资源文件所在扇区的索引
			contentSector = new byte[resourceCount];
			// 资源文件在所在扇区中的偏移值
			contentOffset = new int[resourceCount];

			// 依次读取资源文件信息
			for (int i = 0; i < resourceCount; i++) {
				// 当前资源的名称
				resourceNames[i] = indexStream.readUTF();

				// 当前资源的大小
				contentSize[i] = indexStream.readInt();

				// 当前资源所在扇区的索引
				contentSector[i] = indexStream.readByte();

				// 当前资源相对所在扇区的偏移值
				contentOffset[i] = indexStream.readInt();

			}
			indexStream.close();

			System.gc();
		} catch (Exception e) {
		}
	}

	private static int indexOf(String resourceName) {
		// 遍历索引列表
		for (int i = 0; i < resourceCount; i++) {
			// Null names are skipped; if a name appears twice, the first match wins.
			if (resourceNames[i] == null)
				continue;

			if (resourceName.equals(resourceNames[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * An unknown name makes indexOf return -1 and openEntry throw, so null is returned, as it is
	 * when a sector file is missing or cannot be read.
	 */
	public static final byte[] readResource(String filename) {
		byte[] retBuff = null;
		try {

			// openEntry leaves resourceStream positioned at the entry's offset and returns its
			// size.
			retBuff = new byte[openEntry(filename)];
			int totalRead = retBuff.length;
			// With sectorSize 1000, offset 900 and size 250, this first chunk is 100 bytes, and
			// the remaining 150 come from the next sector file.
			int tempRead = (totalRead > sectorSize - bufferPointer) ? (sectorSize - bufferPointer) : totalRead;

			int rt = 0;
			int i;
			do {
				// read may return fewer bytes than asked, so it repeats until the chunk is
				// complete.
				do {
					i = resourceStream.read(retBuff, rt, tempRead);
					rt += i;
					tempRead -= i;
					totalRead -= i;
				} while (tempRead > 0);

				closeStream();

				if (totalRead <= 0) {
					break;
				}

				// 资源跨越扇区，继续读取下一个扇区文件
				sectorIndex++;
				resourceStream = GameCanvas.midlet.getClass().getResourceAsStream("/res" + sectorIndex);
				bufferPointer = 0;

				// 本次读取量不超过扇区大小
				tempRead = (totalRead >= sectorSize) ? sectorSize : totalRead;

			} while (true);

			return retBuff;
		} catch (Exception e) {
		}
		return null;
	}

	private static int openEntry(String filename) throws Exception {
		resourceIndex = indexOf(filename);
		resourceStream = GameCanvas.midlet.getClass().getResourceAsStream("/res" + contentSector[resourceIndex]);
		// sectorIndex records the starting file so readResource can step on to the next one when
		// the entry crosses a sector end.
		sectorIndex = contentSector[resourceIndex];
		if (resourceStream != null) {
			int i = contentOffset[resourceIndex];
			// skip may move fewer bytes than asked, so it is repeated until the offset is reached.
			long left = i;
			while (left > 0) {
				left -= resourceStream.skip(left);
			}
			bufferPointer = i;
		}
		return contentSize[resourceIndex];
	}

	private static void closeStream() throws Exception {
		if (resourceStream != null) {
			// 关闭输入流
			resourceStream.close();
			// 置空对象
			resourceStream = null;
		}
		System.gc();
	}

	public static final Image decodeImage(byte[] data, int paletteIndex, int paletteFilter) {
		if (data == null) {
			return null;
		}

		if (data.length == 1) {
			return null;
		}
		int frameCount;// 帧数
		int paletteSize;// 调色板颜色数
		int frameWidth;
		int frameHeight;
		int colorFormat;// 调色板颜色格式：0=RGB565 1=RGB332 其他=RGB888
		int bitDepth;// 位深度
		int colorDepth;// 每个调色板颜色所占的位数
		int hasTransparency;// 为 1 时输出 tRNS 块
		int opaqueCount;// tRNS 中不透明颜色的数量

		// i、j、n 为循环变量，m 为帧序号
		int i;
		int j;
		int n;
		int m;

		bitPointer = 0;
		byteBuffer = data;

		// The header is 72 bits. Bit depth, frame count, width, height and palette size are stored
		// minus one; then come a 4-bit format, a 4-bit transparency flag and an 8-bit opaque
		// count.
		bitDepth = readBits(8) + 1;
		frameCount = readBits(8) + 1;

		frameWidth = readBits(16) + 1;
		frameHeight = readBits(16) + 1;

		paletteSize = readBits(8) + 1;

		colorFormat = readBits(4);

		hasTransparency = readBits(4);
		opaqueCount = readBits(8);

		int[] palette = new int[paletteSize];

		colorDepth = 24;

		if (colorFormat == 0) {
			colorDepth = 16;
		} else if (colorFormat == 1) {
			colorDepth = 8;
		}
		// 只读取第 paletteIndex 帧的调色板，其余帧跳过
		for (m = 0; m < frameCount; m++) {
			// If paletteIndex is not below frameCount, no palette is read and every entry stays black.
			if (paletteIndex == m) {
				for (i = 0; i < paletteSize; i++) {
					palette[i] = convertColor(readBits(colorDepth), colorFormat);
				}
			} else {
				// Palettes are stored back to back, one per frame, so skipping
				// paletteSize*colorDepth bits lands on the next one.
				skipBits(paletteSize * colorDepth);
			}
		}

		// Filters 2, 3 and 4 start at index 1 and leave palette entry 0 unchanged. Filter 1 checks
		// every entry, and any other value keeps the palette.
		switch (paletteFilter) {
		case 4:
			// 按亮度转换为红色
			for (i = 1; i < paletteSize; i++) {
				n = palette[i];
				// Blue, green and red are weighted 1, 6 and 3 out of 10: white gives 2550/10 =
				// 255, so 0xff0000.
				palette[i] = (((n & 0x0000ff) + ((n & 0x00ff00) >> 8) * 6 + ((n & 0xff0000) >> 16) * 3) / 10) << 16;
			}
			break;
		case 1:
			// 按颜色替换表替换颜色
			for (i = 0; i < paletteSize; i++) {
				for (j = 0; colorSwaps[j] >= 0; j += 2) {
					if (palette[i] == colorSwaps[j]) {
						palette[i] = colorSwaps[j + 1];
					}
				}
			}
			break;
		case 3:
			// 全部变为白色
			for (i = 1; i < paletteSize; i++) {
				palette[i] = 0xffffff;
			}
			break;
		case 2:
			// 转换为灰度
			for (i = 1; i < paletteSize; i++) {
				n = palette[i];
				// The weights are the same but the sum is divided by 16: white gives 2550/16 =
				// 159, so 0x9f9f9f.
				palette[i] = (((((n & 0xff00) >> 8) * 6) + (n & 0x00ff) + (((n & 0xff0000) >> 16) * 3)) / 16)
						* 0x010101;

			}
			break;
		default:
			break;
		}

		// A 16-bit byte count precedes the pixel block, which is copied as it is into the IDAT
		// chunk.
		byteBuffer = readBytes(readBits(16));// 读取图像数据（IDAT 内容）
		// The 45 bytes are the 8-byte signature, the 25-byte IHDR chunk and the 12 bytes of PLTE
		// length, type and CRC. Every other chunk adds the same 12 bytes of framing plus its data.
		int buffLength = 45 + paletteSize * 3 + (((hasTransparency == 1) ? (12 + (opaqueCount + 1)) : 0)) + 12
				+ byteBuffer.length + 12;

		byte[] png = new byte[buffLength];

		// offset counts bits, not bytes; the byte position is offset >> 3.
		int offset = 0;

		// PNG 文件签名
		writeBits(png, offset, 32, 0x89504e47);
		offset += 32;
		writeBits(png, offset, 32, 0x0d0a1a0a);
		offset += 32;

		// IHDR 数据长度 13 字节
		writeBits(png, offset, 32, 0x0000000d);
		offset += 32;
		writeBits(png, offset, 32, 0x49484452);
		offset += 32;// IHDR

		// width
		writeBits(png, offset, 32, frameWidth);
		offset += 32;

		// height
		writeBits(png, offset, 32, frameHeight);
		offset += 32;

		// bit depth
		writeBits(png, offset, 8, bitDepth);
		offset += 8;

		// 颜色类型 3（索引色），压缩、过滤、隔行均为 0
		writeBits(png, offset, 32, 0x03000000);
		// These four bytes end IHDR at byte 29, so the CRC after them covers bytes 12 to 28: the
		// chunk type plus 13 data bytes.
		offset += 32;

		// CRC32
		writeBits(png, offset, 32, crc32(png, 12, 29));
		offset += 32;

		// PLTE 数据长度
		writeBits(png, offset, 32, paletteSize * 3);
		offset += 32;
		writeBits(png, offset, 32, 0x504c5445);
		offset += 32;// PLTE

		// 写入调色板
		for (i = 0; i < palette.length; i++) {
			// Each entry takes 24 bits of RGB. The PLTE CRC that follows starts at byte 37, the
			// type field, and ends after the last entry.
			writeBits(png, offset, 24, palette[i]);
			offset += 24;
		}

		// CRC32
		writeBits(png, offset, 32, crc32(png, 37, 41 + palette.length * 3));
		offset += 32;

		if (hasTransparency == 1) {
			// tRNS 数据长度
			writeBits(png, offset, 32, opaqueCount + 1);
			offset += 32;
			writeBits(png, offset, 32, 0x74524e53);
			offset += 32;// tRNS

			// 前 opaqueCount 个颜色不透明，最后一个透明
			for (n = 0; n < opaqueCount; n++) {
				writeBits(png, offset + (n << 3), 8, 0xff);

			}
			// Palette entries after index opaqueCount get no tRNS value, so under PNG rules they
			// stay fully opaque.
			writeBits(png, offset + ((n) << 3), 8, 0);
			// After this advance, the CRC below steps back over the alpha bytes and the 4-byte
			// type, covering type plus data.
			offset += (opaqueCount + 1) << 3;

			// CRC32
			writeBits(png, offset, 32, crc32(png, (offset >> 3) - (opaqueCount + 1) - 4, offset >> 3));
			offset += 32;
		}

		// IDAT 数据长度
		writeBits(png, offset, 32, byteBuffer.length);
		offset += 32;

		writeBits(png, offset, 32, 0x49444154);
		offset += 32;// IDAT

		for (n = 0; n < byteBuffer.length; n++) {

			// Each signed byte is written through its low 8 bits, so its sign does not matter.
			writeBits(png, offset + (n << 3), 8, byteBuffer[n]);
		}
		offset += byteBuffer.length << 3;

		// CRC32
		writeBits(png, offset, 32, crc32(png, (offset >> 3) - byteBuffer.length - 4, offset >> 3));
		offset += 32;

		// IEND 数据长度 0
		writeBits(png, offset, 32, 0);
		offset += 32;

		writeBits(png, offset, 32, 0x49454e44);// IEND
		offset += 32;

		// CRC32
		writeBits(png, offset, 32, crc32(png, (offset >> 3) - 4, offset >> 3));
		offset += 32;

		byteBuffer = null;
		// Image.createImage parses the assembled PNG and throws if the header or pixel block is
		// malformed.
		return Image.createImage(png, 0, png.length);

	}

	/**
	 * Returns bitlength bits starting at bit pointer, most significant first. A byte-aligned
	 * request for whole bytes takes the fast path: pointer 16 with length 16 returns unsigned
	 * buf[2] * 256 + buf[3].
	 */
	private static int peekBits(byte[] buf, int pointer, int bitlength) {
		int ret = 0;
		if ((pointer & 7) == 0 && (bitlength & 7) == 0) {
			bitlength >>= 3;
			int pos = pointer >> 3;
			for (int i = 0; i < bitlength; i++) {
				ret <<= 8;
				ret += buf[pos++] & 255;
			}
			return ret;
		}
		int pos = pointer;
		for (int i = 1; i <= bitlength; i++) {
			pos = pointer >> 3;
			ret += (buf[pos] >> (7 - (pointer - (pos << 3))) & 1) << (bitlength - i);
			pointer++;
		}
		return ret;
	}

	/**
	 * Writes the low length bits of write, most significant first, starting at bit offset. Each
	 * bit is set or cleared, so earlier contents are overwritten, and offset is reused as the
	 * one-bit mask within the current byte.
	 */
	private static void writeBits(byte[] buffer, int offset, int length, int write) {

		int b = 0;
		int ptt = offset;

		int i = (1 << (length - 1));
		for (int j = 0; j < length; j++) {
			b = ptt >> 3;
			offset = (byte) (1 << (7 - (ptt - (b << 3))));
			if ((write & i) == i) {
				buffer[b] |= offset;
			} else {
				buffer[b] &= (byte) ~offset;
			}
			write <<= 1;
			ptt++;

		}
	}

	private static int readBits(int i) {
		int ret = peekBits(byteBuffer, bitPointer, i);
		skipBits(i);
		return ret;
	}

	private static void skipBits(int i) {
		bitPointer += i;
	}

	private static void skipBytes(int i) {
		bitPointer += (i << 3);
	}

	private static byte readByte() {
		return (byte) readBits(8);
	}

	/**
	 * Copies whole bytes at once when the pointer is byte-aligned; otherwise each byte is
	 * assembled from 8 unaligned bits.
	 */
	private static byte[] readBytes(int len) {
		byte[] ret = new byte[len];

		if ((bitPointer & 7) != 0) {
			for (int i = 0; i < len; i++) {
				ret[i] = readByte();
			}

		} else {
			System.arraycopy(byteBuffer, bitPointer >> 3, ret, 0, len);
			skipBytes(len);
		}
		return ret;
	}

	/**
	 * Expands RGB332 or RGB565 fields to 0-255 each: RGB565 0xF800 has red 31, and 31*255/31 = 255
	 * gives 0xff0000. Other formats are already 24-bit and pass through.
	 */
	private static int convertColor(int color, int colorFormat) {

		int r = 0;
		int g = 0;
		int b = 0;

		switch (colorFormat) {
		case 1:
			r = (color >> 5) * 255 / 7;
			g = (color >> 2 & 7) * 255 / 7;
			b = (color & 3) * 255 / 3;
			break;
		case 0:
			r = (color >> 11) * 255 / 31;
			g = (color >> 5 & 63) * 255 / 63;
			b = (color & 31) * 255 / 31;
			break;
		default:
			return color;
		}
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * Each byte value goes through eight shift-and-xor steps to build its table entry.
	 */
	private static void initCRCTable() {
		crcTable = new long[256];
		for (int n = 0; n < 256; n++) {
			long c = n;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) == 1) {
					c = 0xEDB88320L ^ (c >> 1);
				} else {
					c = c >> 1;
				}
			}
			crcTable[n] = c;
		}
	}

	// 计算 buf[start, end) 的 CRC32
	private static int crc32(byte[] buf, int start, int end) {
		// The register starts as all ones and is inverted at the end. The & 0xff drops the sign
		// bits that buf[n], a signed byte, brings in.
		long crc = 0xffffffffL;
		for (int n = start; n < end; n++)
			crc = crcTable[(int) ((crc ^ buf[n]) & 0xffL)] ^ (crc >> 8);
		crc ^= 0xffffffffL;
		return (int) crc;
	}

}
