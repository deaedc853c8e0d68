/*
 * Tests the jplay player by building tiny FLI and FLC files from byte helpers in a fresh temporary
 * folder, opening them through the constructor or read_file, and driving the control window by
 * firing its button actions directly. Each check then reads labels, window titles, frame counters
 * or the RGB values of the display's image, with wait_for polling anything that settles on another
 * thread. After each test, close_windows stops playback and disposes both windows.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Menu;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives jplay as its users do, on small FLI/FLC files laid out here byte by byte, and checks
 * what they would see: labels, window titles and the off-screen image the display draws.
 */
class jplay_test {
  /**
   * JUnit gives each test its own empty folder here, so files of the same name never clash between
   * tests.
   */
  @TempDir File dir;
  jplay app;

  // Palette used by the FLI files: COLOR_64 values, shifted left by 2 when loaded.
  static final byte[] color_64 = cat(le(2, 1), le(1, 0, 4, 0, 0, 0, 63, 0, 0, 0, 63, 0, 0, 0, 63));
  /**
   * Each palette value is 63 shifted left by 2, that is 252 or 0xfc; entries 0..3 of color_64 load
   * as black, red, green and blue.
   */
  static final int black = 0x000000, red = 0xfc0000, green = 0x00fc00, blue = 0x0000fc;
  // Every row of small_fli()'s frame 0.
  static final int[] frame_0_row = {red, red, red, red, black, red, green, blue};
  // Frame 1 of small_fli(): row 1 columns 2..3 turn blue, row 2 columns 0..2 turn green.
  static final byte[] lc_change = cat(le(2, 1, 2), le(1, 1, 2, 2, 3, 3), le(1, 1, 0, -3, 2));

  /**
   * Stops playback before disposing, and runs between loads in the band test as well as after each
   * test.
   */
  @AfterEach
  void close_windows() {
    // app stays null until a constructor returns, so a failed start leaves nothing to close.
    if (app != null) {
      app.screen.user_stop();
      app.display_frame.dispose();
      app.dispose();
    }
  }

  // Little-endian bytes of each value, size bytes wide.
  static byte[] le(int size, int... values) {
    byte[] out = new byte[size * values.length];
    // Byte i takes bits 8*(i%size) upward of value i/size; le(2, 0xf1fa) gives 0xfa then 0xf1, and
    // le(1, -4) gives 0xfc.
    for (int i = 0; i < out.length; i++) out[i] = (byte) (values[i / size] >> (8 * (i % size)));
    return out;
  }

  static byte[] cat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) out.writeBytes(part);
    return out.toByteArray();
  }

  // A chunk: size including its 6-byte header, type, payload.
  static byte[] chunk(int type, byte[]... payload) {
    byte[] data = cat(payload);
    // chunk(0x0b, color_64) has 16 payload bytes, so its size field reads 22.
    return cat(le(4, data.length + 6), le(2, type), data);
  }

  // A frame: 16-byte header with size, magic 0xF1FA and chunk count, then its chunks.
  static byte[] frame(byte[]... chunks) {
    byte[] data = cat(chunks);
    // The header is 4 size bytes, 2 magic, 2 chunk count and 8 zero bytes, 16 in all.
    return cat(le(4, data.length + 16), le(2, 0xf1fa, chunks.length), new byte[8], data);
  }

  // Writes a file with a 128-byte header; the last frame given is the ring frame.
  String write_file(String name, int magic, int width, int height, byte[]... frames)
      throws IOException {
    byte[] body = cat(frames);
    // These 12 bytes hold the whole file size, the file magic, the frame count not counting the
    // ring frame, the width and the height.
    byte[] header = cat(le(4, body.length + 128), le(2, magic, frames.length - 1, width, height));
    File file = new File(dir, name);
    // Zero padding fills the header out to 128 bytes before the first frame.
    Files.write(file.toPath(), cat(header, new byte[128 - header.length], body));
    return file.getPath();
  }

  // An 8x4 FLI of 3 frames: every row is 4 red pixels and then black, red, green, blue; frame 1
  // changes rows 1 and 2 through an LC chunk behind an unknown chunk, frame 2 changes nothing and
  // the ring frame restores frame 0.
  String small_fli() throws IOException {
    // A BRUN row: 2 packets; count 4 repeats color 1 four times, then count -4 copies the next
    // four bytes, colors 0..3, as they are.
    byte[] row = le(1, 2, 4, 1, -4, 0, 1, 2, 3);
    return write_file("small.fli", 0xaf11, 8, 4,
        frame(chunk(0x0b, color_64), chunk(0x0f, row, row, row, row)),
        frame(chunk(0x12, le(2, 0xffff, 0xffff)), chunk(0x0c, lc_change)),
        frame(chunk(0x0c, le(2, 0, 0))),
        frame(chunk(0x0c, le(2, 1, 2), le(1, 1, 2, 2, 1, 1), le(1, 1, 0, 3, 1, 1, 1))));
  }

  static void wait_for(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 500 times at 10 msec, about 5 seconds, then asserts the condition one last time.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
    assertTrue(condition.getAsBoolean());
  }

  void click(String label) {
    // The label doubles as the action command, and the handler runs on the test thread rather than
    // through a real click.
    app.actionPerformed(new ActionEvent(app, ActionEvent.ACTION_PERFORMED, label));
  }

  // Presses a button and waits until the display's title shows the frame reached.
  void press(String label, String title) throws InterruptedException {
    click(label);
    wait_for(() -> title.equals(app.display_frame.getTitle()));
  }

  int pixel(int x, int y) {
    // The mask drops the alpha byte so pixels compare against plain 0xRRGGBB constants.
    return ((BufferedImage) app.screen.bimage).getRGB(x, y) & 0xffffff;
  }

  int[] row_pixels(int y) {
    int[] out = new int[8];
    for (int x = 0; x < 8; x++) out[x] = pixel(x, y);
    return out;
  }

  static String[] labels(Menu menu) {
    String[] out = new String[menu.getItemCount()];
    for (int i = 0; i < out.length; i++) out[i] = menu.getItem(i).getLabel();
    return out;
  }

  @Test
  void start_shows_control_window_only() {
    app = new jplay(new String[0]);
    assertEquals("JPLAY", app.getTitle());
    assertArrayEquals(new String[] {"Load", "-", "Exit"}, labels(app.getMenuBar().getMenu(0)));
    assertArrayEquals(new String[] {"Red Boxes", "Debug Info"},
        labels(app.getMenuBar().getMenu(1)));
    // Only Buttons are kept, so other components in the first panel do not affect the label check.
    Component[] controls = ((Container) app.getComponent(0)).getComponents();
    assertArrayEquals(new String[] {"Backward", "Start", "Stop", "Forward"},
        Arrays.stream(controls).filter(c -> c instanceof Button)
            .map(c -> ((Button) c).getLabel()).toArray());
    assertEquals(" 87 msec", app.speed_info.getText());
    assertTrue(app.isVisible());
    assertFalse(app.display_frame.isVisible());
  }

  @Test
  void file_argument_loads_and_shows_frame_0() throws Exception {
    app = new jplay(new String[] {small_fli()});
    assertEquals("Ready", app.info_zone.getText());
    assertTrue(app.display_frame.isVisible());
    // The screen size is polled rather than read at once.
    wait_for(() -> app.screen.getWidth() == 8 && app.screen.getHeight() == 4);
    // Three counted frames plus the ring frame make 4.
    assertEquals(4, app.anim.frame.length);
    assertArrayEquals(frame_0_row, row_pixels(1));
  }

  @Test
  void fli_decodes_color_64_brun_and_lc_past_an_unknown_chunk() throws Exception {
    app = new jplay(new String[] {small_fli()});
    press("Forward", "1/3");
    assertArrayEquals(frame_0_row, row_pixels(0));
    assertArrayEquals(new int[] {red, red, blue, blue, black, red, green, blue}, row_pixels(1));
    assertArrayEquals(new int[] {green, green, green, red, black, red, green, blue}, row_pixels(2));
  }

  // The ring frame is a full BRUN frame that restores frame 0.
  @Test
  void flc_decodes_color_256_brun_and_delta_flc_with_skip_word() throws Exception {
    // Palette entries 1..3 are the RGB triples in palette, used unshifted; entry 0 stays black.
    int a = 0xc86432, b = 0x0adc82, c = 0xffffff;
    byte[] palette = cat(le(2, 1), le(1, 1, 3, 200, 100, 50, 10, 220, 130, 255, 255, 255));
    byte[] row = le(1, 1, 8, 1);
    // Line count 2; word 0xfffe skips 2 rows; row 2 has 1 packet that skips 2 columns and copies
    // the word 2,3; row 3 repeats the word 3,2 twice, from count -2.
    byte[] delta = cat(le(2, 2, 0x10000 - 2, 1), le(1, 2, 1, 2, 3), le(2, 1), le(1, 0, -2, 3, 2));
    app = new jplay(new String[] {write_file("small.flc", 0xaf12, 8, 4,
        frame(chunk(0x04, palette), chunk(0x0f, row, row, row, row)),
        frame(chunk(0x07, delta)), frame(chunk(0x0f, row, row, row, row)))});
    press("Forward", "1/2");
    assertArrayEquals(new int[] {a, a, a, a, a, a, a, a}, row_pixels(1));
    assertArrayEquals(new int[] {a, a, b, c, a, a, a, a}, row_pixels(2));
    assertArrayEquals(new int[] {c, b, c, b, a, a, a, a}, row_pixels(3));
    // The ring frame repaints every row with color 1, erasing the delta.
    press("Forward", "2/2");
    assertArrayEquals(new int[] {a, a, a, a, a, a, a, a}, row_pixels(3));
  }

  // Rows 11..128 of the delta frame are line entries with no packets, so rows 64..127 form a band
  // with nothing changed; only rows 10 and 129 change, in columns 0..1.
  @Test
  void lines_with_no_packets_leave_their_rows_unchanged() throws Exception {
    // Start row 10, 120 lines: rows 10 and 129 copy colors 1,1 into columns 0..1, and the 118 zero
    // bytes give rows 11..128 no packets.
    byte[] lc = cat(le(2, 10, 120), le(1, 1, 0, 2, 1, 1), new byte[118], le(1, 1, 0, 2, 1, 1));
    // Same changes as FLC: skip 10 rows, one packet copying the word 1,1, then 118 zero packet
    // counts.
    byte[] delta = cat(le(2, 120, 0x10000 - 10, 1), le(1, 0, 1, 1, 1), new byte[2 * 118],
        le(2, 1), le(1, 0, 1, 1, 1));
    String[] files = {
      write_file("band.fli", 0xaf11, 8, 130, frame(chunk(0x0b, color_64)), frame(chunk(0x0c, lc)),
          frame()),
      write_file("band.flc", 0xaf12, 8, 130, frame(chunk(0x04, color_64)),
          frame(chunk(0x07, delta)), frame())};
    // The 63 in color_64 stays 63 under chunk type 0x04, giving 0x3f0000.
    int[] changed = {red, 0x3f0000};  // COLOR_256 takes the same values unshifted.
    for (int f = 0; f < files.length; f++) {
      // Disposes the previous file's windows before the next load; on the first pass app is null
      // and nothing happens.
      close_windows();
      app = new jplay(new String[] {files[f]});
      assertEquals("Ready", app.info_zone.getText());
      press("Forward", "1/2");
      int[] row = {changed[f], changed[f], black, black, black, black, black, black};
      assertArrayEquals(row, row_pixels(10));
      assertArrayEquals(row, row_pixels(129));
      // new int[8] is all zeros, which is black.
      assertArrayEquals(new int[8], row_pixels(64));
    }
  }

  @Test
  void bad_files_fail_and_hide_the_display() throws Exception {
    String good = small_fli();
    byte[] frame_0 = frame(chunk(0x0b, color_64)), wrong_magic = frame();
    // Byte 4 is the low byte of the frame magic 0xf1fa, so it now reads 0xf100.
    wrong_magic[4] = 0;
    // The cases are: no file, wrong file magic, wrong frame magic, a frame cut 2 bytes short of
    // its stated size, and a file ending 8 bytes into a frame header.
    String[] bad = {
      new File(dir, "missing.fli").getPath(),
      write_file("magic.fli", 0x1234, 8, 4, frame_0, frame()),
      write_file("frame_magic.fli", 0xaf11, 8, 4, frame_0, wrong_magic),
      write_file("too_large.fli", 0xaf11, 8, 4, Arrays.copyOf(frame_0, frame_0.length - 2)),
      write_file("short.fli", 0xaf11, 8, 4, frame_0, Arrays.copyOf(frame_0, 8))};
    app = new jplay(new String[0]);
    for (String file : bad) {
      // Loading the good file first makes the display visible, so each failure is seen to hide it.
      app.read_file(good);
      assertTrue(app.display_frame.isVisible());
      app.read_file(file);
      assertEquals("Loading failed!", app.info_zone.getText(), file);
      assertFalse(app.display_frame.isVisible(), file);
    }
  }

  @Test
  void forward_steps_and_wraps_to_frame_1() throws Exception {
    app = new jplay(new String[] {small_fli()});
    // A stale direction label shows whether Forward clears it.
    app.direction_info.setText("Backward");
    press("Forward", "1/3");
    assertEquals("", app.direction_info.getText());
    press("Forward", "2/3");
    // Frame 3 is the ring frame, so its image matches frame 0.
    press("Forward", "3/3");
    assertArrayEquals(frame_0_row, row_pixels(2));
    press("Forward", "1/3");
    // Wrapping from 3 applies frame 1 again, turning row 2 green.
    assertArrayEquals(new int[] {green, green, green, red, black, red, green, blue}, row_pixels(2));
  }

  @Test
  void backward_wraps_to_last_frame_and_start_keeps_going_backward() throws Exception {
    app = new jplay(new String[] {small_fli()});
    press("Forward", "1/3");
    // Backward from frame 1 wraps to 3, which shows frame 0's image.
    press("Backward", "3/3");
    assertEquals("Backward", app.direction_info.getText());
    assertArrayEquals(frame_0_row, row_pixels(1));
    app.set_speed_value(100);
    press("Start", "Running");
    // Playback that kept going backward leaves 3 for 2, not 1.
    wait_for(() -> app.screen.frame_number != 3);
    assertEquals(2, app.screen.frame_number);
  }

  @Test
  void start_plays_until_stop() throws Exception {
    app = new jplay(new String[] {small_fli()});
    press("Start", "Running");
    // Frame 2 can only be reached by playing, since Forward is never pressed.
    wait_for(() -> app.screen.frame_number == 2);
    click("Stop");
    // Stop's title update may lag, so the test waits for it to catch up with frame_number.
    wait_for(() -> (app.screen.frame_number + "/3").equals(app.display_frame.getTitle()));
    String title = app.display_frame.getTitle();
    // A playback still running would change frame or title within 300 msec at the default 87 msec
    // delay.
    Thread.sleep(300);
    assertEquals(title, app.screen.frame_number + "/3");
    assertEquals(title, app.display_frame.getTitle());
  }

  @Test
  void delay_follows_scrollbar_and_reaches_a_playing_animation() throws Exception {
    app = new jplay(new String[] {small_fli()});
    press("Start", "Running");
    app.speed_ruler.setValue(100);
    // The handler is called by hand with a null event after the ruler moves.
    app.adjustmentValueChanged(null);
    assertEquals(" 1100 msec", app.speed_info.getText());
    // The step ending a sleep begun before the change may come on the old delay; the next one
    // starts a sleep of 1100 msec.
    for (int i = 0; i < 2; i++) {
      // Two frame changes guarantee that a sleep of the new delay has begun.
      int before = app.screen.frame_number;
      wait_for(() -> app.screen.frame_number != before);
    }
    int reached = app.screen.frame_number;
    // 50 checks 10 msec apart span about 500 msec, well inside the 1100 msec delay, so the frame
    // must stay put.
    for (int i = 0; i < 50; i++, Thread.sleep(10)) assertEquals(reached, app.screen.frame_number);
  }

  @Test
  void red_boxes_outline_the_patches_of_the_next_load() throws Exception {
    app = new jplay(new String[0]);
    // The box setting is turned on before the load it should affect.
    app.red_boxes.setState(true);
    app.read_file(small_fli());
    press("Forward", "1/3");
    // Frame 1's patch spans columns 0..3 of rows 1..2.
    assertEquals(0xff0000, pixel(0, 1));
    assertEquals(0xff0000, pixel(3, 2));
    // Column 4 lies just outside the patch and keeps the frame's black.
    assertEquals(black, pixel(4, 1));
  }

  @Test
  void debug_info_prints_frames_and_chunks_of_the_next_load() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // Captures standard output; autoflush makes each println visible to out at once.
    System.setOut(new PrintStream(out, true));
    try {
      app = new jplay(new String[] {small_fli()});
      // The first load runs with debug info off, so no frame lines may appear yet.
      assertFalse(out.toString().contains("Frame Size"));
      app.debug_info.setState(true);
      app.read_file(small_fli());
    } finally {
      // Restores the real stream even when loading fails.
      System.setOut(stdout);
    }
    String printed = out.toString();
    // Frame 0 is 16 header bytes plus chunks of 22 and 38, or 76; 61946 is 0xf1fa; types 11, 15,
    // 12 and 18 are 0x0b, 0x0f, 0x0c and 0x12.
    for (String line : new String[] {"Frame Size: 76", "Magic:      61946", "Chunks:     2",
        "Chunk Size: 22", "Chunk Type: 11", "Chunk Type: 15", "Chunk Type: 12",
        "Unkown Chunk Type: 18"}) {
      // Requiring the line separator matches whole lines, so, for example, "Chunks:     2" cannot
      // match a longer number.
      assertTrue(printed.contains(line + System.lineSeparator()), line);
    }
  }
}
