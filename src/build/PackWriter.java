import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step: writes the game's resource packs from the plain-text sources in src/main/packs.
 * Run as `java src/build/PackWriter.java <source dir> <output dir>`; each NAME.txt becomes the
 * class-path resource /NAME.
 *
 * A pack (read by GameScreen.loadResource / readResource): u8 count, then count little-endian u32
 * offsets, then the data; record i is bytes offsets[i]..offsets[i+1], so count is the number of
 * records plus one. In a source, "== KIND ARGS" starts a record, "#" starts a comment, and the
 * lines up to the next "==" are its body:
 * - empty: no bytes (read as null; a text slot's index then comes from the zero bytes).
 * - text: lines "ID TEXT"; entries 0..highest ID, each ended by a zero byte, missing ones empty.
 *   The source is UTF-8, the record ISO-8859-1; "\n" in a text is a line break (byte 10).
 * - index: Sprite.index, 256 bytes: character c gives glyph c - 32 (0 below 32).
 * - bytes: lines of numbers, one byte each.
 * - level: a line of numbers is one entry: u8 count, then count little-endian s16.
 * - sprite: the record Sprite.load reads (layout in Sprite.java). Body lines:
 *   "palette RRGGBB..." one colour a palette; "gap N" line gap; "module W H [COUNT]";
 *   "glyph MODULE DX DY [COUNT]"; "frame X Y W H [COUNT]"; "anim F:T[:DX:DY] ..." one animation,
 *   F the frame, T its ticks (0 freezes it).
 * - midi NOTE:BEATS ...: a one-track standard MIDI file, a quarter note a beat.
 * - wav HZ MS: an 8 kHz 8-bit mono square tone.
 */
public class PackWriter {
	/**
	 * Every NAME.txt in the source directory becomes the file NAME in the output directory, and
	 * files without ".txt" are skipped. Each source is read as UTF-8.
	 */
	public static void main(String[] args) throws IOException {
		File out = new File(args[1]);
		out.mkdirs();
		for (File source : new File(args[0]).listFiles()) {
			String name = source.getName();
			if (name.endsWith(".txt")) {
				byte[] pack = pack(Files.readAllLines(source.toPath(), StandardCharsets.UTF_8));
				// Cutting 4 characters drops the ".txt", so "m91.txt" is written as "m91".
				FileOutputStream file = new FileOutputStream(new File(out, name.substring(0, name.length() - 4)));
				file.write(pack);
				file.close();
			}
		}
	}

	/**
	 * Lines before the first "==" belong to no record and are dropped. Only a "#" in the first
	 * column makes a comment, and blank lines never reach a body.
	 */
	static byte[] pack(List<String> lines) {
		List<byte[]> records = new ArrayList<byte[]>();
		String head = null;
		List<String> body = new ArrayList<String>();
		for (String line : lines) {
			if (line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("==")) {
				if (head != null) {
					records.add(record(head, body));
				}
				head = line.substring(2).trim();
				body = new ArrayList<String>();
			} else if (line.trim().length() > 0) {
				body.add(line);
			}
		}
		if (head != null) {
			records.add(record(head, body));
		}
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		// Only the low 8 bits of the count are kept, so a pack holds at most 254 records.
		pack.write(records.size() + 1);
		int offset = 0;
		// One more offset than records is written. The last one is the total data size, so record
		// i always ends where i + 1 starts. Records of 3 and 5 bytes give count 3 and offsets 0,
		// 3, 8, counted from the end of the offset table.
		for (int i = 0; i <= records.size(); i++) {
			int32(pack, offset);
			offset += i < records.size() ? records.get(i).length : 0;
		}
		for (byte[] record : records) {
			pack.write(record, 0, record.length);
		}
		return pack.toByteArray();
	}

	static byte[] record(String head, List<String> body) {
		String[] words = head.split("\\s+");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (words[0].equals("text")) {
			List<String> entries = new ArrayList<String>();
			for (String line : body) {
				// The limit of 2 keeps the spaces inside the text. IDs may come in any order, and
				// a repeated ID keeps its last text.
				String[] parts = line.trim().split("\\s+", 2);
				int id = Integer.parseInt(parts[0]);
				while (entries.size() <= id) {
					entries.add("");
				}
				// A backslash followed by "n" in the source becomes byte 10. A line with only an
				// ID gives an empty entry.
				entries.set(id, parts.length > 1 ? parts[1].replace("\\n", "\n") : "");
			}
			for (String entry : entries) {
				// A character outside ISO-8859-1 is written as '?', not dropped.
				byte[] bytes = entry.getBytes(StandardCharsets.ISO_8859_1);
				out.write(bytes, 0, bytes.length);
				out.write(0);
			}
		} else if (words[0].equals("index")) {
			for (int c = 0; c < 256; c++) {
				// Characters 32..255 map to glyphs 0..223.
				out.write(c < 32 ? 0 : c - 32);
			}
		} else if (words[0].equals("bytes")) {
			for (String line : body) {
				for (String n : line.trim().split("\\s+")) {
					// Only the low 8 bits are written, so -1 becomes 255 and 256 becomes 0.
					out.write(Integer.parseInt(n));
				}
			}
		} else if (words[0].equals("level")) {
			for (String line : body) {
				String[] values = line.trim().split("\\s+");
				// The count is one byte, so a line of more than 255 numbers wraps the count.
				out.write(values.length);
				for (String n : values) {
					// A negative number is written as its 16-bit two's complement; -1 gives ff ff.
					int16(out, Integer.parseInt(n));
				}
			}
		} else if (words[0].equals("sprite")) {
			sprite(out, body);
		} else if (words[0].equals("midi")) {
			midi(out, words);
		} else if (words[0].equals("wav")) {
			wav(out, Integer.parseInt(words[1]), Integer.parseInt(words[2]));
		} else if (!words[0].equals("empty")) {
			throw new IllegalArgumentException("unknown record kind: " + head);
		}
		return out.toByteArray();
	}

	static void sprite(ByteArrayOutputStream out, List<String> body) {
		List<int[]> palettes = new ArrayList<int[]>(), modules = new ArrayList<int[]>(),
				glyphs = new ArrayList<int[]>(), frames = new ArrayList<int[]>(),
				animFrames = new ArrayList<int[]>(), anims = new ArrayList<int[]>();
		int gap = 0;
		for (String line : body) {
			String[] w = line.trim().split("\\s+");
			if (w[0].equals("palette")) {
				for (int i = 1; i < w.length; i++) {
					// Each hex word is a whole palette of one colour, split into the r, g, b bytes
					// that Sprite.load reads.
					int rgb = Integer.parseInt(w[i], 16);
					palettes.add(new int[] { rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255 });
				}
			} else if (w[0].equals("gap")) {
				gap = Integer.parseInt(w[1]);
			} else if (w[0].equals("anim")) {
				for (int i = 1; i < w.length; i++) {
					String[] p = w[i].split(":");
					// The flags byte is always 0. A missing DX or DY, or a missing T, reads as 0.
					animFrames.add(new int[] { num(p, 0), num(p, 1), num(p, 2), num(p, 3), 0 });
				}
				// The animation's frame count is the number of F:T words on its line.
				anims.add(new int[] { w.length - 1 });
			} else {
				// Any first word other than palette, gap, anim, module or glyph is read as a frame
				// line.
				List<int[]> list = w[0].equals("module") ? modules : w[0].equals("glyph") ? glyphs : frames;
				int size = w[0].equals("module") ? 2 : w[0].equals("glyph") ? 3 : 4;
				// A glyph uses three of the four slots, so its fourth byte, the flags, stays 0. A
				// frame uses all four.
				int[] values = new int[4];
				for (int i = 0; i < size; i++) {
					values[i] = Integer.parseInt(w[i + 1]);
				}
				int count = w.length > size + 1 ? Integer.parseInt(w[size + 1]) : 1;
				for (int i = 0; i < count; i++) {
					// A module is cut to two values so that it writes just w and h. Repeats within
					// one line share one array, which is never changed after this point.
					list.add(size == 2 ? new int[] { values[0], values[1] } : values);
				}
			}
		}
		// The order and widths here must match Sprite.load. Palettes and animations take a u8
		// count, and the other lists take a u16 count.
		out.write(palettes.size());
		bytes(out, palettes);
		out.write(gap);
		int16(out, modules.size());
		bytes(out, modules);
		int16(out, glyphs.size());
		bytes(out, glyphs);
		int16(out, frames.size());
		bytes(out, frames);
		int16(out, animFrames.size());
		bytes(out, animFrames);
		out.write(anims.size());
		bytes(out, anims);
	}

	static int num(String[] parts, int i) {
		return i < parts.length ? Integer.parseInt(parts[i]) : 0;
	}

	static void bytes(ByteArrayOutputStream out, List<int[]> rows) {
		for (int[] row : rows) {
			for (int value : row) {
				out.write(value);
			}
		}
	}

	static void midi(ByteArrayOutputStream out, String[] notes) {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		for (int i = 1; i < notes.length; i++) {
			String[] p = notes[i].split(":");
			int note = Integer.parseInt(p[0]);
			int ticks = 96 * Integer.parseInt(p[1]);
			track.write(new byte[] { 0, (byte) 0x90, (byte) note, 100 }, 0, 4);
			// The delay after the note-on is always written as two variable-length bytes, which
			// holds at most 16383 ticks (170 beats). 2 beats are 192 ticks, written as 81 40.
			track.write(0x80 | ticks >> 7);
			track.write(ticks & 127);
			// A note-off on channel 0 follows each note, so notes never overlap.
			track.write(new byte[] { (byte) 0x80, (byte) note, 0 }, 0, 3);
		}
		// The end-of-track meta event closes the track after a zero delay.
		track.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 }, 0, 4);
		// The header holds length 6, format 0, one track and 96 ticks a quarter note, which is why
		// a beat is 96 ticks.
		out.write(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k' }, 0, 18);
		// MIDI lengths are big-endian, unlike the rest of the pack.
		int32be(out, track.size());
		out.write(track.toByteArray(), 0, track.size());
	}

	static void wav(ByteArrayOutputStream out, int hz, int ms) {
		// At 8000 samples a second, a millisecond is 8 samples.
		int samples = 8 * ms;
		out.write(new byte[] { 'R', 'I', 'F', 'F' }, 0, 4);
		// The RIFF size counts everything after this field: 36 header bytes plus the data.
		int32(out, 36 + samples);
		// This is a 16-byte fmt chunk with PCM format 1 and one channel. The two ints after it
		// give 8000 Hz and 8000 bytes a second.
		out.write(new byte[] { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0 }, 0, 16);
		int32(out, 8000);
		int32(out, 8000);
		// Block align is 1 and there are 8 bits per sample.
		out.write(new byte[] { 1, 0, 8, 0, 'd', 'a', 't', 'a' }, 0, 8);
		int32(out, samples);
		for (int i = 0; i < samples; i++) {
			// The expression counts half-periods, and even and odd ones swing 32 around the 8-bit
			// midpoint 128. At 500 Hz each half-period is 8 samples.
			out.write(i * hz * 2 / 8000 % 2 == 0 ? 160 : 96);
		}
	}

	static void int16(ByteArrayOutputStream out, int value) {
		out.write(value & 255);
		out.write(value >> 8 & 255);
	}

	static void int32(ByteArrayOutputStream out, int value) {
		int16(out, value);
		int16(out, value >> 16);
	}

	static void int32be(ByteArrayOutputStream out, int value) {
		out.write(value >> 24 & 255);
		out.write(value >> 16 & 255);
		out.write(value >> 8 & 255);
		out.write(value & 255);
	}
}
