/*
 * Writes the game's resources into src/main/resources: the pack that ResourceDecoder reads (the
 * index "res" and the sector files res0, res1, ...) and the four PNG logos that GameCanvas loads
 * with Image.createImage. Every image is a blank placeholder of one plain colour and every sound
 * is silent; lv1.map is built from the readable source tools/lv1.txt.
 *
 * Run it from the repository root: java tools/Pack.java
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class Pack {

	static final File OUT = new File("src/main/resources");
	static final int SECTOR_SIZE = 8192;

	public static void main(String[] args) throws IOException {
		Map<String, byte[]> pack = new LinkedHashMap<>();

		// Title and dialogue art, as large as the bands and clips that drawTitle, drawMessage,
		// drawScrollArrows and drawDialog cut from them.
		image(pack, "logo", 140, 120, 0x2a4d8f);
		image(pack, "pressanykey", 96, 12, 0xf0e68c);
		image(pack, "menu_0", 176, 208, 0x1c2833);
		image(pack, "menu_1", 176, 40, 0x5d6d7e);
		image(pack, "menu_2", 80, 90, 0x7f8c8d, 0xf1c40f); // six 15-pixel bands, two palettes
		image(pack, "menu_3", 38, 19, 0xe74c3c); // two 19-pixel marker frames
		image(pack, "menu_4", 50, 39, 0x8e44ad);
		image(pack, "menu_5", 50, 45, 0x16a085);
		image(pack, "menu_6", 108, 85, 0xd35400); // 39 rows, then the 46-row chosen header
		image(pack, "softkey", 11, 12, 0xecf0f1); // two 6-pixel bands
		image(pack, "cutScene_0", 160, 120, 0x6e2c00);
		image(pack, "head_hero", 40, 56, 0x2e86c1);
		image(pack, "head_master", 40, 56, 0x922b21);
		image(pack, "topic", 69, 30, 0xa04000); // edge strip, corners and bottom lines
		image(pack, "press", 45, 16, 0xf7dc6f); // three 15-pixel frames
		image(pack, "mark", 32, 32, 0x273746);

		// Player animation sheets: each as wide and tall as the frames GameData.spriteFrameData
		// cuts from it, in GameData.animationNames order.
		String[] animations = { "ANIM_Stand", "ANIM_Crouch", "ANIM_DrawGuns", "ANIM_Walk", "ANIM_Jog",
				"ANIM_JumpUpTo", "ANIM_PullUpOnto", "ANIM_Push", "ANIM_Pull", "ANIM_HorizJump", "ANIM_Falling",
				"ANIM_ClimbUp", "ANIM_PickUp", "ANIM_Dead", "ANIM_Use", "ANIM_HangHold" };
		int[][] animationSizes = { { 34, 24 }, { 24, 24 }, { 26, 23 }, { 107, 24 }, { 124, 24 }, { 60, 24 },
				{ 73, 20 }, { 77, 22 }, { 62, 23 }, { 72, 23 }, { 13, 24 }, { 64, 24 }, { 21, 18 }, { 56, 25 },
				{ 29, 24 }, { 24, 64 } };
		for (int i = 0; i < animations.length; i++) {
			image(pack, animations[i], animationSizes[i][0], animationSizes[i][1], 0x3498db + i * 0x0a0300);
		}

		// Effect and item sheets: the extents of GameData.itemFrameData, in GameData.imageNames order.
		image(pack, "hero_arrow", 22, 11, 0xbdc3c7);
		image(pack, "light", 56, 22, 0xfcf3cf);
		image(pack, "item_0", 13, 11, 0xe67e22);
		image(pack, "item_1", 12, 11, 0xca6f1e);
		image(pack, "item_heart", 18, 8, 0xff3366);
		image(pack, "item_2", 120, 18, 0xffd700);
		image(pack, "switch", 32, 14, 0x58d68d);
		image(pack, "thorn", 23, 14, 0xc0392b);
		image(pack, "wood", 74, 23, 0x935116);
		image(pack, "woodfire", 22, 117, 0xff5733);
		image(pack, "dust", 59, 15, 0xd5dbdb);

		// Play: the three map tile sheets (two tiles wide), the HUD, the breaking block strip and
		// the shield mark. bg0_3 holds a tile for each entry of GameData.levelFlags.
		image(pack, "bg0_1", 48, 24, 0x1b2631);
		image(pack, "bg0_2", 48, 24, 0x34495e);
		image(pack, "bg0_3", 48, 264, 0x7e5109);
		image(pack, "status", 48, 14, 0x641e16);
		image(pack, "health", 126, 10, 0x28b463);
		image(pack, "boomtile", 72, 24, 0xb9770e); // three 24-pixel frames
		image(pack, "what", 12, 9, 0x85c1e9);

		pack.put("game0.mid", silentMidi(60));
		pack.put("laugh.wav", silentWave(1000));
		pack.put("hurt.wav", silentWave(250));
		pack.put("ding.wav", silentWave(250));
		pack.put("boomtile.wav", silentWave(250));
		pack.put("lv1.map", MapSource.compile(new File("tools/lv1.txt")));

		writePack(pack);
		png("cmcc", 120, 60, 0xc0392b);
		png("sp", 120, 60, 0x1e8449);
		png("cp", 120, 60, 0x1f618d);
		png("loading", 176, 80, 0x4a235a);
	}

	/**
	 * Index: int sector size, int count, then per entry a UTF name, int size, byte sector and int
	 * offset. The entries' bytes run on through the sector files, each SECTOR_SIZE long but the last.
	 */
	static void writePack(Map<String, byte[]> pack) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(index);
		out.writeInt(SECTOR_SIZE);
		out.writeInt(pack.size());
		for (Map.Entry<String, byte[]> entry : pack.entrySet()) {
			out.writeUTF(entry.getKey());
			out.writeInt(entry.getValue().length);
			out.writeByte(data.size() / SECTOR_SIZE);
			out.writeInt(data.size() % SECTOR_SIZE);
			data.write(entry.getValue());
		}
		OUT.mkdirs();
		Files.write(new File(OUT, "res").toPath(), index.toByteArray());
		byte[] all = data.toByteArray();
		for (int sector = 0; sector * SECTOR_SIZE < all.length; sector++) {
			int from = sector * SECTOR_SIZE;
			try (FileOutputStream file = new FileOutputStream(new File(OUT, "res" + sector))) {
				file.write(all, from, Math.min(SECTOR_SIZE, all.length - from));
			}
		}
	}

	/**
	 * One-colour image in the layout ResourceDecoder.decodeImage reads: header fields stored minus
	 * one, one RGB888 palette entry per given colour set (decoded with paletteIndex 0, 1, ...), and
	 * zlib-compressed 1-bit PNG scanlines that all use index 0.
	 */
	static void image(Map<String, byte[]> pack, String name, int width, int height, int... palettes) {
		byte[] scanlines = new byte[height * (1 + (width + 7) / 8)];
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(scanlines);
		deflater.finish();
		byte[] buffer = new byte[scanlines.length + 64];
		int idatLength = deflater.deflate(buffer);
		deflater.end();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0); // bit depth 1
		out.write(palettes.length - 1);
		out.write((width - 1) >> 8);
		out.write(width - 1);
		out.write((height - 1) >> 8);
		out.write(height - 1);
		out.write(0); // one palette entry
		out.write(0x20); // RGB888 palette, no tRNS
		out.write(0);
		for (int colour : palettes) {
			out.write(colour >> 16);
			out.write(colour >> 8);
			out.write(colour);
		}
		out.write(idatLength >> 8);
		out.write(idatLength);
		out.write(buffer, 0, idatLength);
		pack.put(name + ".pnp", out.toByteArray());
	}

	static void png(String name, int width, int height, int colour) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, colour);
			}
		}
		ImageIO.write(image, "png", new File(OUT, name + ".png"));
	}

	/** A format 0 MIDI file with no notes whose only track ends after the given seconds. */
	static byte[] silentMidi(int seconds) {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		// 96 ticks a quarter note at the default 120 beats a minute is 192 ticks a second.
		int ticks = seconds * 192;
		track.writeBytes(new byte[] { 0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20 });
		// The end of the track comes that many ticks later, as a variable-length delta: seven bits a
		// byte, high groups first, every byte but the last with its top bit set.
		for (int shift = 21; shift > 0; shift -= 7) {
			if ((ticks >> shift) != 0) {
				track.write(0x80 | (ticks >> shift) & 0x7f);
			}
		}
		track.write(ticks & 0x7f);
		track.writeBytes(new byte[] { (byte) 0xff, 0x2f, 0 });

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("MThd".getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(new byte[] { 0, 0, 0, 6, 0, 0, 0, 1, 0, 96 });
		out.writeBytes("MTrk".getBytes(StandardCharsets.US_ASCII));
		int length = track.size();
		out.writeBytes(new byte[] { (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length });
		out.writeBytes(track.toByteArray());
		return out.toByteArray();
	}

	/** Silence as an 8 kHz, 8-bit mono WAV file. */
	static byte[] silentWave(int millis) throws IOException {
		byte[] samples = new byte[8 * millis];
		java.util.Arrays.fill(samples, (byte) 0x80);
		AudioFormat format = new AudioFormat(8000f, 8, 1, false, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length),
				AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	/**
	 * Builds "lv" + n + ".map" in the layout GameCanvas.loadMap reads from a text source: "size W
	 * H", then the four layers (floor, upper, obstacle, flags) each under its name as H rows of W
	 * characters, then "portals" and one "x y type" line per map portal. Lines starting with ';'
	 * are comments. In every layer '.' is -1. Floor and upper cells are digits, the tile ids
	 * themselves. Obstacle cells name a tile of bg0_3 (an entry of GameData.levelFlags) through
	 * OBSTACLES, and the id stored is that index plus the four ids of the two lower sheets. Flags
	 * cells are a hex digit, the quadrants left out of the obstacle tile.
	 */
	static final class MapSource {

		// Tile 0 ground, 12 door, 13 chain, 16 and 17 walls climbable facing left and right.
		static final String OBSTACLES = "#" + "-".repeat(11) + "DC--LR";
		static final int LAYER2_OFFSET = 4;

		static byte[] compile(File source) throws IOException {
			List<String> lines = new ArrayList<>();
			for (String line : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
				if (!line.isEmpty() && !line.startsWith(";")) {
					lines.add(line);
				}
			}
			int at = 0;
			String[] size = lines.get(at++).split("\\s+");
			int width = Integer.parseInt(size[1]);
			int height = Integer.parseInt(size[2]);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(width >> 8);
			out.write(width);
			out.write(height >> 8);
			out.write(height);
			String[] layers = { "floor", "upper", "obstacle", "flags" };
			for (String layer : layers) {
				expect(lines.get(at++), layer);
				for (int y = 0; y < height; y++) {
					String row = lines.get(at++);
					if (row.length() != width) {
						throw new IOException(layer + " row " + y + " is " + row.length() + " wide, not " + width);
					}
					for (int x = 0; x < width; x++) {
						out.write(cell(layer, row.charAt(x)));
					}
				}
			}

			expect(lines.get(at++), "portals");
			// Columns in ascending x, each with its entries in ascending y, as updatePortals and
			// triggerPortal expect.
			Map<Integer, List<int[]>> columns = new java.util.TreeMap<>();
			for (; at < lines.size(); at++) {
				String[] portal = lines.get(at).trim().split("\\s+");
				int x = Integer.parseInt(portal[0]);
				columns.computeIfAbsent(x, k -> new ArrayList<>())
						.add(new int[] { Integer.parseInt(portal[1]), Integer.parseInt(portal[2]) });
			}
			out.write(columns.size());
			for (Map.Entry<Integer, List<int[]>> column : columns.entrySet()) {
				out.write(column.getKey());
				out.write(column.getValue().size());
			}
			for (List<int[]> entries : columns.values()) {
				entries.sort((a, b) -> a[0] - b[0]);
				for (int[] entry : entries) {
					out.write(entry[0]);
					out.write(entry[1]);
				}
			}
			return out.toByteArray();
		}

		static void expect(String line, String name) throws IOException {
			if (!line.trim().equals(name)) {
				throw new IOException("expected \"" + name + "\", found \"" + line + "\"");
			}
		}

		static int cell(String layer, char c) throws IOException {
			if (c == '.') {
				return -1;
			}
			if (layer.equals("obstacle")) {
				int tile = OBSTACLES.indexOf(c);
				if (tile < 0 || c == '-') {
					throw new IOException("unknown obstacle '" + c + "'");
				}
				return tile + LAYER2_OFFSET;
			}
			return Character.digit(c, layer.equals("flags") ? 16 : 10);
		}
	}
}
