/*
 * Plays FLI and FLC animation files in AWT windows: a control frame with menus, step and
 * start/stop buttons and a delay scrollbar drives a separate display frame that holds a canvas.
 * Loading happens up front in fli_data, which reads the file header and then every frame. Each
 * frame's chunks are decoded into one persistent pixel array and palette. Frame 0 is drawn into an
 * off-screen image, and every later frame is stored as a flickframe of small patch images covering
 * only the rows its chunks touched. After a load, fli_display picks up those results through
 * dinit() and plays them by drawing one frame's patches over the off-screen image per step, either
 * on user request or from its own timer thread.
 */
import java.awt.Button;
import java.awt.Canvas;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Main class of JPlay 
 */
class jplay extends Frame implements AdjustmentListener, ActionListener 
{
  /**
   * One dialog instance, shown modally by load_file() for every Load command.
   */
  FileDialog file_dialog = new FileDialog(this, "FLI/FLC File ?", FileDialog.LOAD);
  Frame display_frame;
  /**
   * Owns the decoded animation; fli_display reads its results only through dinit() after each
   * load.
   */
  fli_data anim;
  fli_display screen;
  CheckboxMenuItem red_boxes, debug_info;
  /**
   * Written by the loader (progress and failure text) as well as by the display (direction).
   */
  Label info_zone, direction_info, speed_info;
  Scrollbar speed_ruler;                  
  
  // Rescale display window to hold FLI screen format.
  void rescale_window() {
    // The frame grows or shrinks by exactly the difference between the image size and the canvas's
    // current size, so the window decorations keep their space. Example: a 300x200 canvas in a
    // 320x240 frame with a 320x200 image gives a difference of 20x0 and a new frame of 340x240.
    Rectangle screen_size = screen.getBounds();
    int x_diff = screen.image_width - screen_size.width;
    int y_diff = screen.image_height - screen_size.height;
    Rectangle frame_size = display_frame.getBounds();
    int x_new = frame_size.width + x_diff;
    int y_new = frame_size.height + y_diff;
    int x = frame_size.x;
    int y = frame_size.y;
    Rectangle main_window_size = this.getBounds();
    // Move display window if placed in same location as main window.
    if (x == main_window_size.x && 
	y == main_window_size.y) y += main_window_size.height + 20;
    display_frame.setBounds(x, y, x_new, y_new);
    display_frame.validate();
  }
  
  // Load a file into the animation.
  void load_file() {
    // Blocks until the user picks a file or cancels; a cancel leaves getFile() null and nothing is
    // loaded.
    file_dialog.setVisible(true);
    if (file_dialog.getFile() == null) return;
    read_file(file_dialog.getDirectory() + file_dialog.getFile());
  }
  
  // Load file with a defined file spec.
  void read_file(String spec) {
    System.out.println("Read file: " + spec);
    // Until the constructor has created the loader, the canvas and the display frame, this only
    // raises the main window.
    if (anim != null && screen != null && display_frame != null) {
      // Clearing the loop flag lets a running timer thread end after its current sleep.
      screen.user_stop();
      anim.load_animation(spec, red_boxes.getState(), debug_info.getState());
      // dinit() must follow the load so the display picks up the new image, frames and loaded
      // flag; after a failed load it copies loaded == false, so paint() shows the wait text.
      screen.dinit();
      if (anim.loaded) {
	display_frame.setVisible(true);
	rescale_window();
	screen.repaint();
	info_zone.setText("Ready");
      } else {
	// Hide window if load failed.
	display_frame.setVisible(false);
      }
    }
    toFront();
  }
  
  // Main window constructor.
  jplay(String argstring[]) {
    // Builds and shows the control window first, then creates the loader, the canvas and the still
    // hidden display frame; a file named as the first argument is loaded last, once every field
    // read_file() checks is set.
    super("JPLAY");  // Construct frame and label.
    // Create menu.
    MenuBar menu_bar = new MenuBar();
    setMenuBar(menu_bar);
    Menu file_menu = new Menu("File");
    menu_bar.add(file_menu);
    Menu options_menu = new Menu("Options");
    menu_bar.add(options_menu);
    red_boxes = new CheckboxMenuItem("Red Boxes");
    debug_info = new CheckboxMenuItem("Debug Info");
    options_menu.add(red_boxes);
    options_menu.add(debug_info);

    MenuItem menu_item_load = new MenuItem("Load");
    menu_item_load.addActionListener(this);
    file_menu.add(menu_item_load);
    MenuItem menu_item_separator = new MenuItem("-");
    file_menu.add(menu_item_separator);
    MenuItem menu_item_exit = new MenuItem("Exit");
    menu_item_exit.addActionListener(this);
    file_menu.add(menu_item_exit);
    this.setSize(420, 160);	
    this.addWindowListener(new window_aligator(this));  // Quit when frame closes.
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    Container control_container = new Panel();
    control_container.setLayout(layout);

    // Create buttons.
    Button backward_button = new Button("Backward");
    Button start_button = new Button("Start");
    Button stop_button = new Button("Stop");
    Button forward_button = new Button("Forward");
    backward_button.addActionListener(this);
    start_button.addActionListener(this);
    stop_button.addActionListener(this);
    forward_button.addActionListener(this);
    // Create info fields.
    info_zone = new Label();
    speed_info = new Label();
    direction_info = new Label();
    direction_info.setAlignment(Label.RIGHT);
    // Initial value 25, visible amount 10 and maximum 110, so AWT limits the value to 0..100; the
    // set_speed_value(25) call below keeps the label and the delay in step with this start
    // position.
    speed_ruler = new Scrollbar(Scrollbar.HORIZONTAL, 25, 10, 0, 110);
    speed_ruler.addAdjustmentListener(this);
    // Place controls.
    constraints.fill = GridBagConstraints.HORIZONTAL;
    // Row one: four buttons, with wider internal padding on Start and Stop; the REMAINDER width on
    // Forward ends the row.
    constraints.weightx = 1.0;
    constraints.ipadx = 20; 
    constraints.ipady = 2; 
    constraints.gridwidth = 1;
    layout.setConstraints(backward_button, constraints);
    control_container.add(backward_button);
    constraints.ipadx = 40; 
    layout.setConstraints(start_button, constraints);
    control_container.add(start_button);
    layout.setConstraints(stop_button, constraints);
    control_container.add(stop_button);    
    constraints.ipadx = 20; 
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    layout.setConstraints(forward_button, constraints);
    control_container.add(forward_button);

    // Row two: status text across two columns, direction text filling the rest; weightx stays 0
    // from here on.
    constraints.weightx = 0.0; 
    constraints.gridwidth = 2;
    layout.setConstraints(info_zone, constraints);
    control_container.add(info_zone);
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    layout.setConstraints(direction_info, constraints);
    control_container.add(direction_info);

    // Row three: the label, the scrollbar as next-to-last, and the delay readout ending the row.
    Label l = new Label("Delay: ");
    l.setAlignment(Label.RIGHT);
    constraints.gridwidth = 1;
    layout.setConstraints(l, constraints);
    control_container.add(l);
    constraints.gridwidth = GridBagConstraints.RELATIVE;
    layout.setConstraints(speed_ruler, constraints);
    control_container.add(speed_ruler);
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    layout.setConstraints(speed_info, constraints);
    control_container.add(speed_info);    

    // FlowLayout keeps the control panel at its preferred size inside the frame.
    setLayout(new FlowLayout());
    add(control_container);
    setVisible(true);
    
    // Create object holding animation code.
    anim = new fli_data();
    // Create object which display animations.
    screen = new fli_display(this);  
    // The display frame is shown only by read_file(), after a successful load.
    display_frame = new Frame();
    display_frame.add(screen);
    display_frame.setSize(320, 240);
    set_speed_value(25);
    if (argstring.length > 0) read_file(argstring[0]);
  }
  
  // Update animation speed after scrollbar update.
  public void set_speed_value(int value) {
    // Compute quadratic speed scaling.
    value = value * value / 10 + value;
    // The squaring stretches the 0..100 scrollbar range to a 0..1100 ms delay, with fine steps at
    // the fast end: 25 gives 625/10 + 25 = 87 ms, and 100 gives 1000 + 100 = 1100 ms.
    speed_info.setText(" " + value + " msec");
    screen.set_speed(value);
  }
  
  /**
   * Runs on every scrollbar move; the timer thread reads frame_delay before each sleep, so the new
   * delay applies at once.
   */
  public void adjustmentValueChanged(AdjustmentEvent adjustment_event) {    
    set_speed_value(speed_ruler.getValue());
  }
    
  public void actionPerformed(ActionEvent ae) {
    // Buttons and menu items send their labels as action commands, so dispatch goes by label text;
    // the null checks cover events that arrive before screen exists.
    String command = ae.getActionCommand();
    if(command.equals("Exit")) System.exit(0);
    else if(command.equals("Load")) load_file();
    else if(command.equals("Forward")) {
      if (screen != null) screen.step_forward();
    } else if(command.equals("Backward")) {
      if (screen != null) screen.step_backward();
    } else if(command.equals("Start")) {
      if (screen != null) screen.user_start();
    } else if(command.equals("Stop")) {
      if (screen != null) screen.user_stop();
    }
  }
  
  /**
   * Holds one frame's patches, images with their top-left positions, drawn in insertion order onto
   * the off-screen image. Capacity is fixed at construction, and process_loop_frame adds at most
   * one patch per block, so patch_blocks slots are enough. chunks carries the chunk count from
   * load_frame to extract_frame.
   */
  class flickframe {
    Image patch[];
    int xpos[];
    int ypos[];
    int count;
    int chunks;
    // Constructor which defines fixed frame component array size
    flickframe(int length) {
      patch = new Image[length];
      xpos =  new int[length];
      ypos =  new int[length];
      count = 0;
    }
    // Add frame component
    public void add_patch(Image image, int x, int y) {
      // Precondition: fewer than length patches have been added, otherwise the arrays overflow.
      patch[count] = image;
      xpos[count] = x;
      ypos[count] = y;
      count++;
    }
    // Draw single frame to double buffered animation.
    public void draw_patches(Graphics screen) {
      for (int i=0; i<count; i++) 
	screen.drawImage(patch[i], xpos[i], ypos[i], null);      
    }
    // remove all frame components in order to load next frame.
    public void delete_patches() {
      for (int i=0; i<count; i++) {
	// flush() releases each image's resources before the reference is dropped; resetting count
	// lets the slots be reused.
	patch[i].flush(); 
	patch[i] = null;
      }
      count = 0;
    }
  }
  
  /**
   * Class which display animation.
   *
   */
  static class fli_display extends Canvas implements Runnable {
    /**
     * Back reference used to reach the loaded data, the direction label and the display frame's
     * title.
     */
    private jplay owner;  // Main object.
    Thread engine;  // Thread which cycles through all animation steps.
    Image bimage;  // Buffered image which display is updated by next_frame()
    Graphics bgraphics;
    /**
     * frame_number is the frame whose state bimage currently shows; stepping runs over
     * 1..fli_frames, and index 0 is the fully drawn first frame.
     */
    int frame_number, image_width, image_height;    // Frame and picture dimension.
    flickframe frame[];
    int fli_frames, frame_delay;
    /**
     * advance_flag asks the next update() to step one frame, loop_flag keeps the timer thread
     * running, and reverse_flag sets the step direction.
     */
    boolean loaded, reverse_flag, auto_reverse, advance_flag, loop_flag;
    
    fli_display(jplay main) {
      owner = main;
      // Starting value only; the jplay constructor overrides it through set_speed_value().
      frame_delay = 80;
      loaded = reverse_flag = auto_reverse = advance_flag = 
	loop_flag = false;
    }
    
    // Get any data which are necessary after load success.
    public void dinit() {
      // References are copied, not contents, so the display draws straight into the loader's
      // image. frame_number starts at fli_frames, so the first forward step wraps to 1 and draws
      // frame 1's patches over frame 0.
      if (owner.anim != null) {
	bimage = owner.anim.bimage;
	bgraphics = owner.anim.bgraphics; 
	frame = owner.anim.frame;
	fli_frames = owner.anim.fli_frames;
	image_width = owner.anim.image_width;
	image_height = owner.anim.image_height;
	loaded = owner.anim.loaded;
	frame_number = fli_frames;
      }
    }
    
    // Set display speed.
    public void set_speed(int value) {
      frame_delay = value;
    }
    
    public synchronized void step_backward() {
      owner.direction_info.setText("Backward");
      // Both flags are set under the lock shared with next_frame(); repaint() leads to update(),
      // which takes the step. reverse_flag stays set, so a started loop also runs backward.
      reverse_flag = advance_flag = true;
      repaint();
    }
    
    public synchronized void step_forward() {
      owner.direction_info.setText("");
      reverse_flag = false;
      advance_flag = true;
      repaint();
    }
        
    // Thread which cycles thorugh frames in order to run animation.
    public void run() {
      // Each pass only requests a step, and the frame is drawn on the AWT thread through update().
      // The loop ends, after at most one more sleep, once user_stop() clears loop_flag; the final
      // title shows the frame reached.
      Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
      while (engine != null && loop_flag) {
	advance_flag = true;
	repaint();
	try {
	  // Run with current speed.
	  Thread.sleep(frame_delay);
	} catch (InterruptedException e) {}
      }
      owner.display_frame.setTitle(frame_number + "/" + fli_frames);
    }
    
    // Operator pressed start button: Start drawing thread.
    public void user_start() {
      // Any previous thread is stopped before a new one starts, so only one timer thread sets
      // advance_flag. loop_flag must be set before start(), or run() would exit at once.
      if (engine != null) {
	if (engine.isAlive()) engine.stop();
	engine = null;
      }
      loop_flag = true;
      owner.display_frame.setTitle("Running");
      engine = new Thread(this);
      engine.start();
    }
    
    // Stop animation cycle.
    void user_stop() {
      // The thread notices this at its next loop check; nothing waits for it here.
      loop_flag =  false;
    }
    
    // Place next animation frame on screen and do any other drawing.
    synchronized void next_frame() {
      // Example with fli_frames = 10: forward from 10 gives 11, which wraps to 1; backward from 1
      // gives 0, which wraps to 10. With auto_reverse the direction flips at the ends instead of
      // wrapping.
      if (loaded) {
	if (reverse_flag) {
	  frame_number--;
	  if (frame_number < 1) {
	    if (auto_reverse) {
	      frame_number = 1; reverse_flag = false;
	    } else frame_number = fli_frames;
	  }
	} else {
	  frame_number++;
	  if (auto_reverse && frame_number == fli_frames) {
	    frame_number = fli_frames - 1; reverse_flag = true;
	  } else if (frame_number > fli_frames) frame_number = 1;
	}
	// Only this frame's changed regions are drawn and the rest of bimage keeps what earlier steps
	// left, so steps must follow the stored order.
	frame[frame_number].draw_patches(bgraphics);
      }
      // While looping, the title stays "Running"; run() writes the final position when it ends.
      if (!loop_flag) owner.display_frame.setTitle(frame_number + "/" + fli_frames);
      // Cleared after the step, so later repaints without a new request only redraw.
      advance_flag = false;
    }
    
    // Advance on step when time has come and notify base class via paint() call.
    public void update(Graphics screen) {
      // Overrides Component.update(), which would clear the background first; here the step is
      // taken and bimage is drawn straight over the old content.
      if (advance_flag) next_frame();
      paint(screen);
    }
    
    public void paint(Graphics screen) {
      if (loaded) {
	// Before any load, and after a failed one, the canvas shows a wait message instead.
	screen.drawImage(bimage, 0, 0, this);
      } else {
	int w = getSize().width, h = getSize().height;
	screen.setColor(Color.black);
	screen.fillRect(0, 0, w, h);
	screen.setColor(Color.yellow);
	screen.drawString("Please wait....", 20, h - 20);
      }
    }
  }
  
  /**
   * Reads a whole FLI/FLC file at once and turns it into an off-screen image for frame 0 plus
   * patch lists for the later frames. pixels holds the full current frame and each chunk updates
   * it in place; red, green and blue hold the palette that colour chunks change; row_start and
   * row_end record, per row, which columns the current frame touched.
   */
  class fli_data {
    Image bimage;
    Graphics bgraphics;
    boolean debug = false, box_flag = false;
    /**
     * block_height sets the patch grid: each 64-row band of the image yields at most one patch per
     * frame.
     */
    int block_height = 64, image_width, image_height, fli_magic, fli_frames, pixel_sum;
    flickframe frame[];  // Marker for changes (patch)
    int row_start[], row_end[];
    byte pixels[], frame_data[], red[], green[], blue[];
    /**
     * frame_data is reused across frames and only grows; the starting value of -1 forces an
     * allocation on the first frame.
     */
    int frame_data_len = -1, patch_blocks;
    boolean loaded;

    fli_data() {
      loaded = false;
      red = new byte[256];
      green = new byte[256];
      blue = new byte[256];
    }
    // Load animation with a defined spec.
    public void load_animation(String spec, boolean box_flag, boolean debug) {
      // Flags are captured per load, and box_flag is drawn into the patch images themselves, so
      // toggling Red Boxes later has no effect until the next load.
      this.box_flag = box_flag;
      this.debug = debug;
      loaded = false;
      
      // Any exception thrown while reading or decoding ends the load; loaded stays false and the
      // status label reports the failure.
      try (FileInputStream fis = new FileInputStream(spec)) {
	DataInputStream dis = new DataInputStream(fis);
	process_file(dis);
	loaded = true;
      } catch (Exception e) {System.out.println(e); loaded = false;
      jplay.this.info_zone.setText("Loading failed!");
      }
    }
    
    void process_file(DataInputStream dis) throws IOException {
      // The header must come first, since width, height and frame count size every array below.
      load_header(dis);
      pixel_sum = 0;
      pixels = new byte[image_width * (image_height + 1)];
      // fli_frames + 1 frames are read: index 0 is drawn in full, and indexes 1..fli_frames become
      // patch lists.
      frame = new flickframe[fli_frames + 1];
      row_start = new int[image_height];
      row_end = new int[image_height];
      bimage = jplay.this.createImage(image_width, image_height);
      bgraphics = bimage.getGraphics();
      // Framebuffer is divided in several blocks (patches) of equal size.
      // For each frame only the changed region of every block is kept
      // as a patch image.
      patch_blocks = image_height / block_height;
      // Ceiling division: a 200-row image gives 200/64 = 3, plus one block for the remaining 8
      // rows.
      if (image_height % block_height > 0) patch_blocks++;
      System.out.println("patch_blocks: " + patch_blocks);
      for (int i=0; i<= fli_frames; i++) {
	// The flickframe must exist before load_frame(), which stores the chunk count in it.
	frame[i] = new flickframe(patch_blocks);
	if (debug) System.out.println("Loading frame " + i + " of " + fli_frames);
	jplay.this.info_zone.setText("Loading " + i + "/" + fli_frames);
	load_frame(dis, i);

	// Decoding updates pixels in place, so each frame is built on top of the previous one before
	// it is cut into patches.
	extract_frame(i);
	if( i == 0) {
	  process_first_frame();
	} else {
	  process_loop_frame(i);
	}
	System.gc();
      }
      // The pixel array is needed only while loading and is dropped afterwards.
      pixels = null;
    }
    
    int get_ubyte(byte data[], int start) {
      return(data[start] & 0xff);
    }
    
    /**
     * Little-endian: bytes are combined from the highest address down, so 0x34 0x12 gives 0x1234.
     */
    int get_ushort(byte data[], int start) {
      int i = 0;
      for (int k=1; k>=0; k--) {
	i = (i << 8) | (data[start+k] & 0xff);
      }
      return(i);      
    }
    
    /**
     * Same little-endian order over four bytes; a value with the top bit set comes back negative
     * as an int.
     */
    int get_ulong(byte data[], int start) {
      int i = 0;
      for (int k=3; k>=0; k--) {
	i = (i << 8) | (data[start+k] & 0xff);
      }
      return(i);
    }
    
    // Read data with several access tries.
    void read_loop(DataInputStream dis, byte buffer[], int len) throws IOException {
      // read() may return fewer bytes than asked, so it is called until len bytes arrive; a return
      // of 0 or -1 stops the loop, and a short total throws IOException.
      int off = 0, l2 = len, n;
      while (l2 > 0) {
	n = dis.read(buffer, off, l2);
	if (n <= 0) break;
	off += n;
	l2  -= n;
      }
      
      if (l2 > 0) {
	System.out.println("Error reading data: got only " + off + " of " + len + " bytes");
	throw new IOException();
      }
    }
    
    void load_header(DataInputStream dis) throws IOException {
      int fli_size;
      // Offsets 0, 4, 6, 8 and 10 hold file size, magic, frame count, width and height; the rest
      // of the header is skipped. Only the two magic values accepted below are played.
      byte[] buffer = new byte[128]; // Every FLI header has 128 bytes.
      read_loop(dis, buffer, 128);
      fli_size = get_ulong(buffer, 0);
      fli_magic = get_ushort(buffer, 4);
      fli_frames = get_ushort(buffer, 6);
      image_width = get_ushort(buffer, 8);
      image_height = get_ushort(buffer, 10);
      System.out.println("File Size:  " + fli_size);
      System.out.println("Magic:      " + fli_magic);
      System.out.println("Frames:     " + fli_frames);
      System.out.println(image_width + "x" + image_height);
      if (fli_magic != 0xaf12 && fli_magic != 0xaf11) {
	System.out.println("Invalid Fli Magic!"); 
	throw new IOException();
      }
    }
    
    void load_frame(DataInputStream dis, int frame_no) throws IOException {
      int magic, frame_size;
      // Each frame starts with a 16-byte header: the size including this header at offset 0, the
      // magic at 4, the chunk count at 6.
      byte[] buffer = new byte[16];
      read_loop(dis, buffer, 16);
      frame_size = get_ulong(buffer, 0);
      magic = get_ushort(buffer, 4);
      frame[frame_no].chunks = get_ushort(buffer, 6);
      if (debug) {
	System.out.println("Frame Size: " + frame_size);
	System.out.println("Magic:      " + magic);
	System.out.println("Chunks:     " + frame[frame_no].chunks);
      }
      if(magic != 0xf1fa) { 
	System.out.println("Invalid Frame Magic: " + magic);
	throw new IOException(); 
      }
      frame_size -= 16;
      // A frame size larger than what available() reports for the stream is rejected before any
      // reading.
      if (frame_size > dis.available()) {
	System.out.println("Invalid Frame Size: " + frame_size);
	throw new IOException();
      }
      // The buffer grows with 10000 bytes of headroom so slightly larger later frames can reuse
      // it; it never shrinks.
      if (frame_data_len < frame_size) {
	frame_data_len = frame_size + 10000;
	frame_data = new byte[frame_data_len];
      }
      read_loop(dis, frame_data, frame_size);
    }
    
    /**
     * row_start = image_width with row_end = -1 marks a row as untouched, and process_loop_frame
     * skips such rows.
     */
    void reset_row_start_end() {
      for (int i=0; i < image_height; i++) {
	row_start[i] = image_width;
	row_end[i] = -1;
      }
    }
    /*
      Translate FLI chunk data into display data.
      */
    void extract_frame(int frame_no) {
      // Chunks sit back to back: a 4-byte size that includes the 6-byte chunk header, a 2-byte
      // type, then the payload passed on at bufpos + 6. Unknown types are reported and skipped by
      // their size.
      int bufpos = 0, chunk_size, chunk_type;
      reset_row_start_end(); // All rows contain no pixels in the beginning.
      for (int c = 0; c < frame[frame_no].chunks; c++) {
	chunk_size = get_ulong(frame_data, bufpos);
	chunk_type = get_ushort(frame_data, bufpos+4);
	if (debug) {
	  System.out.println("Chunk Size: " + chunk_size);
	  System.out.println("Chunk Type: " + chunk_type);
	}
	switch (chunk_type) {
	// Type 0x000b colour values are shifted left by 2, so 63 becomes 252; type 0x0004 values are
	// used as they are.
	case 0x0004: 
	  process_color_256_chunk(frame_data, bufpos + 6, 0);
	  break;
	case 0x000b: 
	  process_color_256_chunk(frame_data, bufpos + 6, 2);
	  break;
	case 0x000f:
	  process_brun_chunk(frame_data, bufpos + 6);
	  break;
	case 0x000c:
	  process_lc_chunk(frame_data, bufpos + 6);
	  break;
	case 0x0007:
	  process_delta_chunk(frame_data, bufpos + 6);
	  break;
	default: 
	  System.out.println("Unkown Chunk Type: " + chunk_type);
	  break;
	}
	bufpos += chunk_size;
      }
    } 
    
    // Create new color palette
    void process_color_256_chunk(byte data[], int ofs, int shift) {
      int i, n, packets, index;
      if (debug) System.out.println("process_color_256_chunk");
      // Each packet gives a skip added to the running index, then a count where 0 means 256, then
      // that many RGB triples. Example: skip 0 with count 0 replaces all 256 entries.
      packets = get_ushort(data, ofs); ofs += 2;
      if (debug) System.out.println("Packets:  " + packets);
      index = 0;
      for (int p = 0; p < packets; p++) {
	index = (index + get_ubyte(data, ofs++)) % 256;
	n = get_ubyte(data, ofs++);
	if (n == 0) n = 256;
	for (i=0; i<n; i++) {
	  // The shifted int is cut down to a byte; IndexColorModel later reads these bytes as unsigned
	  // 0..255.
	  red[index] = (byte)(data[ofs++] << shift);
	  green[index] = (byte)(data[ofs++] << shift);
	  blue[index] = (byte)(data[ofs++] << shift);
	  index++;
	}
      }
      if (debug) System.out.println("O.K.");
    }
    
    // Decode byte run compressed full frame into pixel array.
    void process_brun_chunk(byte data[], int ofs) {
      int packets;
      if (debug) System.out.println("process_brun_chunk");
      int x, y, j, i = 0;
      // The output index i runs on across rows, so each row's packets must fill exactly
      // image_width bytes. A positive count repeats the next byte and a negative count copies
      // -count literal bytes: count 3 with byte 7 writes 7 7 7. Every row is marked as changed in
      // full.
      for (y=0; y<image_height; y++) {
	row_start[y] = 0; row_end[y] = image_width;
	packets = get_ubyte(data, ofs++);
	for (x=0; x < packets; x++) {
	  byte count = data[ofs++];
	  if (count != 0) {
	    if (count > 0) {
	      for (j=0; j < count; j++) 
		pixels[i++] =  data[ofs];
	      ofs++;
	    } else {
	      for (j=0; j< -count; j++) 
		pixels[i++] = data[ofs++];
	    }
	  } else System.out.println("Warning: Error in Brun Chunk!");
	    
	}  
      }
      if (debug) System.out.println("O.K.");
    }
    
    // Translate delta computing into pixel array, which is displayed later.
    void process_delta_chunk(byte data[], int ofs) {
      int i, j, lines, line_count, skip_count, packets, i2;
      byte w;
      if (debug) System.out.println("process_delta_chunk");
      // lines counts the line entries that carry packets; skip words do not count toward it.
      lines = get_ushort(data, ofs); ofs += 2;
      line_count = 0; 
      skip_count = 0; i2 = 0;
      for (int y=0; y<image_height; y++) {
	if (line_count < lines) {
	  if (y >= skip_count) {
	    packets = get_ushort(data, ofs); ofs += 2;
	    // A word above 0x8000 is a negative 16-bit skip: 0xFFFD is 65533, minus 65536 gives -3, so
	    // skip_count = y + 3 and rows y to y + 2 are passed over.
	    if (packets > 0x8000) {
	      skip_count = y - (packets - 65536);
	    } else {
	      line_count++; i = i2; 
	      // row_start takes the first packet's column skip, read without advancing ofs, as the
	      // first changed column; a line with no packets leaves its row unmarked.
	      if (packets > 0) row_start[y] = get_ubyte(data, ofs);
	      for (j=0; j < packets; j++) {
		i += get_ubyte(data, ofs++);
		w = data[ofs++];
		// Counts are in pixel pairs: a positive w copies w pairs, a negative w repeats one pair -w
		// times, so w = -3 with bytes a b writes a b a b a b.
		if (w >= 0) {
		  for (int k=0; k < w; k++) {
		    pixels[i++] = data[ofs++];
		    pixels[i++] = data[ofs++];
		  }
		} else if (w < 0) {
		  for (int k=0; k < (-w); k++) {
		    pixels[i++] = data[ofs];
		    pixels[i++] = data[ofs+1];
		  }
		  ofs += 2;
		}
	      }
	      // row_end is one past the last column written, measured from the row start i2.
	      row_end[y] = i - i2;
	    }
	  }
	  // i2 advances one row per image row until all line entries are consumed.
	  i2 += image_width;
	}
      }
      if (debug) System.out.println("O.K.");
    }
    
    // Translate delta chunks to pixel array.
    void process_lc_chunk(byte data[], int ofs) {
      int y, p, n, i, i2, lines;
      int line_count, packets, first_line;
      byte w;
      if (debug) System.out.println("process_lc_chunk");
      // The first first_line rows are skipped outright; each of the next lines rows starts with a
      // packet count byte.
      first_line = get_ushort(data, ofs);  ofs += 2;
      lines = get_ushort(data, ofs);  ofs += 2;
      line_count = i2 = 0;
      for (y=0; y < image_height; y++) {
	if (line_count < lines) {
	  if (y >= first_line) {
	    packets = get_ubyte(data, ofs++);
	    line_count++; i = i2;
	    if (packets > 0) row_start[y] = get_ubyte(data, ofs);
	    for (p = 0; p < packets; p++) {
	      i += get_ubyte(data, ofs++);
	      // Counts here are single bytes: a positive w copies w bytes, a negative w repeats one
	      // byte -w times.
	      w = data[ofs++]; 
	      if (w >= 0) {
		for (n=0; n<w; n++) pixels[i++] = data[ofs++];
	      } else if (w < 0) {
		for (n=0; n < (-w); n++) pixels[i++] = data[ofs];
		ofs++;
	      }
	    }
	    row_end[y] = i - i2;
	  }  
	  i2 += image_width;
	}
      }
      if (debug) System.out.println("O.K.");
    }
    
    // Draw whole animation picture to framebuffer associated with animation.
    void process_first_frame() {
      // The palette as it stands after frame 0's chunks colours the whole pixel array, which is
      // drawn once into bimage with a scanline stride of image_width.
      IndexColorModel icm = new IndexColorModel(8, 256, red, green, blue);
      MemoryImageSource mis = new MemoryImageSource(image_width, image_height, 
						    icm, pixels, 0, image_width);
      bgraphics.drawImage(jplay.this.createImage(mis), 0, 0, null);
    }
    
    // Compute difference patches between current and previous frame.
    void process_loop_frame(int frame_no) {
      int y, y0, x0, x1, y1, block_no, k;
      // Each frame's patches use the palette as it stands when that frame is decoded.
      IndexColorModel icm = new IndexColorModel(8, 256, red, green, blue);
      frame[frame_no].delete_patches();
      y = 0;
      for (block_no = 0; block_no < patch_blocks; block_no++) {
	x0 = image_width; x1 = -1; y0 = image_height; y1 = -1;
	k = 0;
	// Scans one band of up to block_height rows, growing a bounding box over the marked rows; y
	// carries on into the next band.
	while (k < block_height && y < image_height) {
	  if (row_start[y] < image_width) {
	    if (row_start[y] < x0) x0 = row_start[y];
	    if (row_end[y] > x1) x1 = row_end[y];
	    if (y < y0) y0 = y;
	    y1 = y;
	  }
	  y++;
	  k++;
	}
	// ++y1 turns the last marked row into an exclusive bound, while an unmarked band keeps y0 =
	// image_height and y1 = 0, so it gets no patch. Example: rows 10..12 marked over columns 5..40
	// give a 35x3 patch at (5, 10), read from offset 10 * image_width + 5.
	if (y0 < ++y1) {
	  int w = x1 - x0, h = y1 - y0;
	  int offset = y0 * image_width + x0;
	  MemoryImageSource mis = new MemoryImageSource(w, h, icm, 
							pixels, offset, image_width);
	  // The region is copied into its own image now, since pixels keeps changing as later frames
	  // are decoded.
	  Image patch = jplay.this.createImage(w, h);
	  Graphics pgraphics = patch.getGraphics();
	  pgraphics.drawImage(jplay.this.createImage(mis), 0, 0, null);
	  if (box_flag) {
	    pgraphics.setColor(Color.red);
	    pgraphics.drawRect(0, 0, w - 1, h - 1);
	  }
	  frame[frame_no].add_patch(patch, x0, y0);
	  // pixel_sum totals the patch area over all frames.
	  pixel_sum +=  w * h;
	}
      }
    }
  }
  
  static class window_aligator extends WindowAdapter {
    private jplay owner;
    /**
     * Closing the control window ends the whole program, display window included.
     */
    public void windowClosing(WindowEvent e)  {
      System.exit(0);
    }
    // Constructor
    window_aligator(jplay tobj) {
      this.owner = tobj;
    }
  }

  public static void main(String argstring[]) {
    // An optional first argument names a file to load at startup.
    new jplay(argstring);
  }
}
