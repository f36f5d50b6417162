/*
 * Runs a small Swing window where the user picks a printer and enters an authorization code, then
 * prints one downloaded image on a letter page. Pressing Print calls startPrint, which passes the
 * code to authenticate. authenticate reads a JSON reply holding the image URL and orientation.
 * startPrint then loads that image with ImageIO into the static image field and builds a one-page
 * PrinterJob whose Book points back at this object, so print scales, centers and draws it. The
 * single print_interface instance, status label, window, printer_service and image are static
 * fields, so main must build the window before updateProgress, setPrinter or startPrint run.
 */
package TorbeVik;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrintQuality;
import javax.print.event.PrintServiceAttributeEvent;
import javax.print.event.PrintServiceAttributeListener;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Swing front end that checks an authorization code with the server,
 * downloads the matching image and prints it on a single letter page.
 */

public class PrinterInterfaceImage extends JPanel implements Printable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The trimmed authorization code is appended directly to this base, so the base must end where
	 * the code belongs; it can be replaced with the authURL system property.
	 */
	static String authURL = System.getProperty("authURL", "https://www.photohost.example/print/hash/");
	
	static int ELEVEN = 11;
	/**
	 * main overwrites these flags; when DEBUG is true, getInstalledPrinters lists virtual printers
	 * too and print logs page metrics.
	 */
	static boolean DEBUG = true;
	static boolean POPUP_MPA = false;
	/**
	 * When true, no code is read or downloaded, print draws an outline rectangle of the computed
	 * size instead of an image, and authenticate accepts any reply.
	 */
	static boolean FAKE_THE_IMAGE = false;
	static boolean FAKE_THE_ORIENTATION = true;
	static boolean FAKE_PORTRAIT = true;
	static boolean PRINT_NO_IMAGE = false;
	/**
	 * Draws corner squares and the expected image frame, for lining up output on paper.
	 */
	static boolean DRAW_SPECIAL_PATTERN = true;
	static boolean TESTING = false;

	static URL documentURL;
	static PrinterJob job;
	/**
	 * Chosen by setPrinter from the combo box, or set to the system default in startPrint when
	 * still null.
	 */
	static PrintService printer_service = null;

	String serial_number = "";
	String country_code = "USA";
	
	static boolean printed = false;
	
	static PrinterInterfaceImage print_interface;
	static Label status;
    static JTextField serial;
	static Image img;
	/**
	 * Filled by startPrint from the downloaded stream and read by print; print throws while it is
	 * null unless FAKE_THE_IMAGE is set.
	 */
	static BufferedImage image = null;
	
	/**
	 * Set from the server's orientation field in authenticate, and read both by startPrint for the
	 * page orientation and by print for the layout.
	 */
	boolean portrait = true;
	String imageURL;
	
	/**
	 * Holds the message for the last failure; authenticate and startPrint set it before startPrint
	 * shows it in the status label and a dialog.
	 */
	String authMessage = "";
	String authMessageBadURL = "An invalid request was sent to the server, please check your authorization code and try again.";
	String authMessageInvalid = "Please enter a valid authorization code.";
	String authMessageTimeout = "Unable to connect to the server, please check your internet connection.";
	String authMessagePrinted = "This image has already been printed.";
	String authMessageUnknown = "An Error has occurred, please try again.";
	
	static JFrame window;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void main(String[] args) {

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());    
		}
		catch(Exception e) {
			e.printStackTrace();
		}
    
		// With isLive true, only the second block runs, turning every debug and fake flag off.
		boolean isLive = true;
    
		if(!isLive) {
			DEBUG = true;
			FAKE_THE_IMAGE = true;
			FAKE_THE_ORIENTATION = false;
			DRAW_SPECIAL_PATTERN = false;
		}
    
		if(isLive) {
			DEBUG = false;
			FAKE_THE_IMAGE = false;
			FAKE_THE_ORIENTATION = false;
			DRAW_SPECIAL_PATTERN = false;
		}
    
		print_interface = new PrinterInterfaceImage();
    
		window = new JFrame("www.photohost.example");
		window.setResizable(false);
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPanel main_panel = new JPanel();
		window.setLayout(new GridLayout(1, 1));
		window.add(main_panel);

		window.getGraphicsConfiguration();
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();

		JLabel select_printer = new JLabel("Please Select Your Preferred Printer:      ");
    
		Font myfont = new Font("SansSerif", Font.PLAIN, 14);
		Font pb_font = new Font("SansSerif", Font.BOLD, 20);

		select_printer.setFont(myfont);

		// serial number text field
		JLabel serial_label = new JLabel("Enter Your Authorization Code:");
		serial = new JTextField(20);
		serial.setMargin(new Insets(5, 5, 5, 5));
		serial.setFont(myfont);
		serial_label.setFont(myfont);
		serial.setHorizontalAlignment(JTextField.CENTER);
		ContextMenuMouseListener serial_mouselistener = new ContextMenuMouseListener();
		serial.addMouseListener(serial_mouselistener);

		// Names come from getInstalledPrinters, so virtual printers are already left out unless
		// DEBUG is on.
		List<String> printers = getInstalledPrinters();
		String[] printer_list_array = printers.toArray(new String[printers.size()]);

		JComboBox printer_list = new JComboBox(printer_list_array);
		printer_list.setFont(myfont);
		printer_list.setVisible(true);

		// Preselects the system default printer by name; if no entry matches, the combo box keeps
		// its first item.
		int i = 0;
		while(i < printer_list_array.length) {
			if(printer_list_array[i].equals(print_interface.getDefaultPrinter()))
				printer_list.setSelectedIndex(i);
			i++;
		}

		// With a single printer, that printer is always the one shown, even when it is not the
		// default.
		if(printer_list_array.length == 1) {
			printer_list.setSelectedIndex(0);
		}
		// Each selection change goes through setPrinter, which looks the name up again among the
		// current print services.
		ActionListener printerchange = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComboBox printer_selected = (JComboBox)e.getSource();
				PrinterInterfaceImage.print_interface.setPrinter((String)printer_selected.getSelectedItem());
			}
		};
		printer_list.addActionListener(printerchange);

		final JButton printer_button = new JButton("Print");
		printer_button.setBackground(new Color(240, 171, 63));
		printer_button.setContentAreaFilled(false);
		printer_button.setOpaque(true);
		printer_button.setBorderPainted(false);
		printer_button.setFont(pb_font);
		printer_button.setPreferredSize(new Dimension(200, 50));
		// Clears the status text, then runs the whole authenticate, download and print flow
		// synchronously inside this handler.
		ActionListener printing = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.out.println("Printing...");
				PrinterInterfaceImage.print_interface.updateProgress("");
				PrinterInterfaceImage.print_interface.startPrint();
			}
		};
		printer_button.addActionListener(printing);
		// Darkens the button while it is held down, because content-area filling is off and the
		// background colour is the only visual feedback.
		printer_button.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				printer_button.setBackground(new Color(180, 128, 47));
			}
			public void mouseReleased (MouseEvent e) {
				printer_button.setBackground(new Color(240, 171, 63));
			}
		});

		status = new Label("Status: Waiting");
		status.setFont(myfont);

		Label blank = new Label(" ");
		blank.setFont(myfont);

		Label version = new Label("v.2.03 - 20180103");
		version.setFont(new Font("SansSerif", Font.PLAIN, 8));

		JPanel pb_panel = new JPanel();
		pb_panel.add(printer_button);
		pb_panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));

		JPanel serial_panel = new JPanel();
		serial_panel.setLayout(new GridLayout(1, 2));
		serial_panel.add(serial_label);
		serial_panel.add(serial);
		serial_panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));

		JPanel select_panel = new JPanel();
		select_panel.setLayout(new GridLayout(1, 2));
		select_panel.add(select_printer);
		select_panel.add(printer_list);
		select_panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));
    
		main_panel.setLayout(new GridLayout(4, 1));
		main_panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    
		main_panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		main_panel.add(select_panel, c);
		c.gridy = 1;
		main_panel.add(serial_panel, c);
		c.gridy = 2;
		c.fill = GridBagConstraints.NONE;
		main_panel.add(pb_panel, c);
		c.gridy = 3;
		main_panel.add(status, c);
		c.gridy = 4;
		main_panel.add(blank, c);
		c.gridy = 5;
		main_panel.add(version, c);

		// With no system default printer, the printer shown in the list is the one printed on.
		if(print_interface.getDefaultPrinter() == null)
			print_interface.setPrinter((String)printer_list.getSelectedItem());
    
		window.pack();
		// Centers the packed window on the screen by subtracting half the window size from half
		// the screen size.
		window.setLocation(size.width / 2 - window.getWidth() / 2, size.height / 2 - window.getHeight() / 2);
		window.setVisible(true);

		System.out.println("Loading...");
	}

	/**
	 * Packs the window again after each change so the frame grows to fit longer status messages.
	 */
	public void updateProgress(String message) {
		status.setText("Status: " + message);
		window.pack();
	}

	/**
	 * Printable callback used by the Book built in startPrint; it draws one page in points (72 per
	 * inch) and reports every later page as missing.
	 */
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {

		if (image == null && FAKE_THE_IMAGE == false) {
			throw new PrinterException("no image specified to be printed");

		}
		if (pageIndex > 0) {
			return(NO_SUCH_PAGE);
		} else {
			Graphics2D g2d = (Graphics2D)graphics;

			int vOffset = 0;

			int xMargin = -18;
			int yMargin = -10+vOffset;
			if(DEBUG) {
				System.out.println("xMargin: " + xMargin);
				System.out.println("yMargin: " + yMargin);
			}
			// Bicubic interpolation smooths the image when drawImage scales it to the target size.
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

			// The imageable size is only logged; placement below uses fixed offsets in points
			// instead of these values.
			int pageWidth = (int)pageFormat.getImageableWidth();
			int pageHeight = (int)pageFormat.getImageableHeight();
    
			if(DEBUG) {
				System.out.println("PageWimgable: " + pageFormat.getImageableWidth() + " PageHimgable: " + pageFormat.getImageableHeight());
				System.out.println("PageW: " + pageFormat.getWidth() + " PageH: " + pageFormat.getHeight());
				System.out.println("PageWflr: " + pageWidth + " PageHflr: " + pageHeight);
				System.out.println("xMargin: " + xMargin + " yMargin: " + yMargin);
			}
			xMargin = 0;
			yMargin = 0;

			// Fixed placement: landscape images start 49 pt from the left edge, and portrait
			// images start 50 pt from the top (18 + 5 + 27).
			int nudge = 5;
    
			int extra = 27;

			int landscape_left_offset = 54 - nudge;
			int portrait_top_offset = 18 + nudge + extra;

			// Spans are letter size in points (792 by 612 landscape); each corner gets a one-inch
			// square, another sits one inch in, and r6 outlines the 8 by 10 inch frame at the
			// image offsets.
			if(DRAW_SPECIAL_PATTERN) {
				int xspan = 792;
				int yspan = 612;

				// In portrait the spans swap to 612 by 792, so the right and bottom squares move
				// to match the page.
				if(portrait) {
					int t = xspan;
					xspan = yspan;
					yspan = t;
				}

				int xs = xspan - 72;
				int ys = yspan - 72;

				Rectangle r1 = new Rectangle(0, 0, 72, 72);
				Rectangle r2 = new Rectangle(xs, 0, 72, 72);
				Rectangle r3 = new Rectangle(0, ys, 72, 72);
				Rectangle r4 = new Rectangle(xs, ys, 72, 72);
				Rectangle r5 = new Rectangle(72, 72, 72, 72);
				Rectangle r6 = null;
				if(portrait)
					r6 = new Rectangle(18, portrait_top_offset, 576, 720);
				else
					r6 = new Rectangle(landscape_left_offset, 18, 720, 576);
        
				g2d.draw(r1);
				g2d.draw(r2);
				g2d.draw(r3);
				g2d.draw(r4);
				g2d.draw(r5);
				g2d.draw(r6);
			}

			if(!PRINT_NO_IMAGE) {
				int w = 0;
				int h = 0;
				if(FAKE_THE_IMAGE) {
					if(portrait) {
						w = 800;
						h = 1000;
					}
					else {
						w = 1000;
						h = 800;
					}
				}
				else {
					w = image.getWidth();
					h = image.getHeight();				
				}

				// The box the image must fit, in inches; portrait is 8 wide by 9.625 high, and
				// landscape swaps the two.
				double available_width = 8.0;
				double available_height = 9.625;
				
				if(portrait == false) {
					available_width = 9.625;
					available_height = 8.0;
				}

				// Scale the image to fit the available area (in inches), keeping its aspect ratio
				double final_width = 0.0;
				double final_height = 0.0;

				// Picks the side that limits the fit. Example in portrait: a 1000 by 800 image has
				// ratio 1.25, above 8 / 9.625 (about 0.83), so the width becomes 8.0 inches and
				// the height 8.0 * 800 / 1000 = 6.4 inches.
				if(((float)w / h) > (available_width / available_height)) {
					final_width = available_width;
					final_height = available_width * h / w;
				}
				else {
					final_height = available_height;
					final_width  = available_height * w / h;
				}

				// Starting corner in points before centering: (49, 18) for landscape and (18, 50)
				// for portrait.
				int xoffset = landscape_left_offset;
				int yoffset = 18;
				
				if(portrait) {
					xoffset = 18;
					yoffset = portrait_top_offset;
				}
				
				// Center the image on the page
				xoffset += (int)(((available_width - final_width) / 2.0) * 72.0);
				// Half the unused inches, converted to points, is added. In the 1000 by 800
				// portrait example, x stays 18 and y becomes 50 + (int)(1.6125 * 72) = 50 + 116 =
				// 166.
				yoffset += (int)(((available_height - final_height) / 2.0) * 72.0);

				if(FAKE_THE_IMAGE) {
					Rectangle r7 = new Rectangle(xoffset, yoffset, (int)(final_width * 72.0), (int)(final_height * 72.0));
					g2d.draw(r7);
				}
				else {
					// Inch sizes are turned into points and truncated; 8.0 by 6.4 inches draws as
					// 576 by 460 points.
					g2d.drawImage(image, xoffset, yoffset, (int)(final_width * 72.0), (int)(final_height * 72.0), null);
				}
			}
			System.out.println("Done Generating Image...");
			return(PAGE_EXISTS);
		}
	}

	/**
	 * Lists the names of all print services the Java print system reports, skipping those
	 * isVirtualPrinter flags unless DEBUG is on.
	 */
	public static List<String> getInstalledPrinters() {
		System.out.println("Getting List of Printers...");
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
		List<String> printer_list = new ArrayList<>();
		int i = 0;
		for(PrintService printer : printServices) {
			System.out.println("Checking: "+printer.getName());
			if(!isVirtualPrinter(printer) || DEBUG) {

				System.out.println("Adding as real printer: "+printer.getName());

				printer_list.add(printer.getName());

				i++;
			}
		}
		return(printer_list);
	}

	/**
	 * Returns null when the platform reports no default print service; main then applies the combo
	 * box choice directly.
	 */
	public String getDefaultPrinter() {
		PrintService service = PrintServiceLookup.lookupDefaultPrintService();
		if(service == null)
			return(null);
		return(service.getName());
	}

	/**
	 * Picks the service whose name equals printer_name exactly. If several share the name, the
	 * last match wins.
	 */
	public void setPrinter(String printer_name) {
		System.out.println("Setting Printer...");

		print_interface.updateProgress("Setting Printer...");

		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
		for(PrintService printer : printServices) {
			if(printer.getName().equals(printer_name)) {
				System.out.println("Printer Set");
				print_interface.updateProgress("Printer Set");
				printer_service = printer;
			}
		}
		// Because printer_service keeps its earlier value when nothing matches, the name
		// comparison catches a stale service and clears it. Both cases show Printer Not Found.
		if(printer_service == null) {
			print_interface.updateProgress("Printer Not Found!");
			printer_service = null;
		} else if(!printer_service.getName().equals(printer_name)) {
			print_interface.updateProgress("Printer Not Found!");
			printer_service = null;
		}
	}

	public void setSerialNumber(String serial) {
		serial_number = serial;
	}

	public void setCountryCode(String country) {
		country_code = country;
	}

	public void setPrinterQuality(int quality) {
		return;
	}

	/**
	 * Returns false when the code is empty, authentication fails or the image cannot be loaded,
	 * each time showing authMessage. Otherwise it returns true, also when no printer is available
	 * or the dialog is cancelled.
	 */
	public boolean startPrint() {
		System.out.println("Start Printing...");
		
		print_interface.updateProgress("Start Printing...");

		if(FAKE_THE_IMAGE == false) {

			// The code is read straight from the text field on each press; an empty field stops
			// here before any network call.
			serial_number = serial.getText();

			if(serial_number.length() == 0) {
			
				authMessage = authMessageInvalid;				
				print_interface.updateProgress(authMessage);
				JOptionPane.showMessageDialog(null, authMessage);
				
				return(false);
			}

			boolean authT = false;
			
			// Exceptions thrown by authenticate, for example while reading or parsing the reply,
			// are all reported as a connection problem.
			try {
				authT = authenticate(serial_number);
				
				if(authT == false) {
					print_interface.updateProgress(authMessage);
					JOptionPane.showMessageDialog(null, authMessage);
					
					return(false);
				}
				
			} catch(Exception e) {

				authMessage = authMessageTimeout;
				print_interface.updateProgress(authMessage);
				JOptionPane.showMessageDialog(null, authMessage);
				
				return(false);
			}

			// imageURL was set by the successful authenticate call just above; a malformed value
			// throws here and is caught by the outer handler as an unknown error.
			try {
				System.out.println("Loading Image, please wait ...");				
				print_interface.updateProgress("Loading Image, please wait ...");

				// Test if this is an actual URL...
				new URL(imageURL);

				// Let's download the image...
				URLConnection uc = null;
				
				try {
					URL imgurl = new URL(imageURL);
					System.out.println("Image URL: " + imgurl.toString());
					uc = imgurl.openConnection();
					uc.connect();
				}
				catch(MalformedURLException e) {
					System.out.println("Bad URL");
					authMessage = authMessageBadURL;
					return(false);
				}
				catch(IOException e) {
					System.out.println("Could not connect");
					authMessage = authMessageTimeout;
					print_interface.updateProgress(authMessage);
					JOptionPane.showMessageDialog(null, authMessage);
					return(false);
				}

				// If ImageIO finds no reader for the data it returns null, so image can stay null
				// and print will throw.
				try(InputStream image_stream = uc.getInputStream()) {
					image = ImageIO.read(image_stream);
				}
				// The printer chosen in the list is kept; the system default is taken only when
				// none is set. The user can still pick a different printer in the print dialog.
				if(printer_service == null)
					printer_service = PrintServiceLookup.lookupDefaultPrintService();

				print_interface.updateProgress("Loaded. Ready to Print.");
				System.out.println("File Loaded...");

			} catch(Exception e) {
				System.out.println("Unknown exception");						
				e.printStackTrace();
				authMessage = authMessageUnknown;
				print_interface.updateProgress(authMessage);
				JOptionPane.showMessageDialog(null, authMessage);
				return(false);
			}
		} else {

			if(printer_service == null)
				printer_service = PrintServiceLookup.lookupDefaultPrintService();
			print_interface.updateProgress("Loaded. Ready to Print.");
		}

		// Without any print service, neither a printer dialog nor a print job appears.
		if(printer_service != null) {
			if(FAKE_THE_ORIENTATION) {
				portrait = FAKE_PORTRAIT;
			}

			job = PrinterJob.getPrinterJob();

			PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
			attributes.add(PrintQuality.HIGH);

			// Starts from the job's page format for a high-quality request, then overrides its
			// paper below.
			PageFormat format = job.getPageFormat(attributes);

			// 612 by 792 points is 8.5 by 11 inches, US letter; the imageable area leaves one
			// point on every side.
			Paper printPaper = format.getPaper();
			// size it for our custom size
			printPaper.setSize(612.0, 792.0);
			// leave a 1 pt border on each side
			printPaper.setImageableArea(1.0, 1.0, printPaper.getWidth() - 2, printPaper.getHeight() - 2);

			// Orientation must match the value print uses for its layout, since both read the same
			// portrait field.
			if(portrait)
				format.setOrientation(PageFormat.PORTRAIT);
			else
				format.setOrientation(PageFormat.LANDSCAPE);

			format.setPaper(printPaper);

			DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PAGEABLE;
			String mime = "application/x-java-jvm-local-objectref";

			HashDocAttributeSet docProperties = new HashDocAttributeSet();
			Book book = new Book();
			// The Book holds one page rendered by this object's print method with the format set
			// up above.
			book.append(this, format);

			job.setPageable(book);
			job.setCopies(1);

			try {
				// A failure here is only logged; the job keeps whatever service it had before.
				job.setPrintService(printer_service);
			}
			catch(PrinterException e1) {
				e1.printStackTrace();
			}
			
			PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
			aset.add(MediaSizeName.NA_LETTER);
    
			// Looks up the printable areas the printer supports for letter paper; the result is
			// logged and shown only when DEBUG and POPUP_MPA are both on.
			MediaPrintableArea[] printableArea = (MediaPrintableArea[])printer_service.getSupportedAttributeValues(MediaPrintableArea.class, null, aset);
			System.out.println("MediaPrintableArea"+Arrays.toString(printableArea));
			if(DEBUG && POPUP_MPA) JOptionPane.showMessageDialog(PrinterInterfaceImage.window, "MediaPrintableArea"+Arrays.toString(printableArea));
			
			// The listener is attached to the job's service, which may differ from printer_service
			// if setPrintService failed.
			PrintService pService = job.getPrintService();
			PrintServiceAttributeListener pServiceListener = new MyPrintServiceAttributeListener();
			pService.addPrintServiceAttributeListener(pServiceListener);

			print_interface.updateProgress("Sending to Printer...");

			try {
				// printDialog returns false when the user cancels, and then nothing is printed.
				if(job.printDialog()) {
					try {
						System.out.println("Copies after printDialog: "+job.getCopies());
						// The dialog lets the user raise the copy count, so it is checked after
						// the dialog and forced back to one before print.
						if(job.getCopies() > 1) {
							JOptionPane.showMessageDialog(null, "You can only print 1 (one) copy of this image! Copies set to 1 again.");
							job.setCopies(1);
						}
						System.out.println("Copies after re set copies: "+job.getCopies());
						job.print();
						System.out.println("Print succesfully....");
					}
					catch(PrinterException exc) {
						System.out.println(exc);
						JOptionPane.showMessageDialog(null, "Error printing!");
					}
				}
				else
					System.out.println("Print job cancelled...");
			} catch(Exception e) {
				System.out.println("Unknown printer exception. " + e.getMessage());
				e.printStackTrace();
			}
			System.out.println("Printing Done...");
		}
		return(true);
	}
	
	/**
	 * Calls authURL plus the trimmed code and parses the JSON reply. On success it stores
	 * photo_url in imageURL and the orientation in portrait. It returns false with authMessage set
	 * for a failed connection or a rejected code, and sets the timeout message and rethrows when
	 * reading or parsing fails.
	 */
	private boolean authenticate(String authCode) throws Exception {
		print_interface.updateProgress("Authenticating ...");

		System.out.println("Auth Code: " + authCode);

		BufferedReader in = null;

		URLConnection connection = null;
    
		try {
			// Characters in the code are not escaped, so a code that makes the URL malformed is
			// reported with authMessageBadURL.
			URL server = new URL(authURL + authCode.trim());
			System.out.println("URL: " + server.toString());
			connection = server.openConnection();
			connection.connect();
		}
		catch(MalformedURLException e) {
			System.out.println("Bad URL");
			System.out.println(e.getMessage());
			authMessage = authMessageBadURL;
			return(false);
		}
		catch(IOException e) {
			System.out.println("Could not connect");
			System.out.println(e.getMessage());
			authMessage = authMessageTimeout;
			return(false);
		}

		try {

			in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			// The whole reply body must be one JSON object.
			JsonObject jsonObject = JsonObject.readFrom(in);
			JsonValue success = jsonObject.get("success");
			System.out.println("success: " + success);

			// Success needs a numeric success field equal to 1.
			if (FAKE_THE_IMAGE || (success != null && success.asInt() == 1))
			{
				imageURL = jsonObject.get("photo_url").asString();
				System.out.println("URL: " + imageURL);

				// Any value other than exactly portrait, including landscape or an unexpected
				// string, selects landscape layout.
				String orientation = jsonObject.get("orientation").asString();

				if (orientation != null && orientation.equals("portrait"))
					portrait = true;
				else
					portrait = false;

				System.out.println("ORIENT: " + orientation);

				return true;
			}
			else
			{
				// Maps server error text to a user message. A missing error counts as an invalid
				// code, and unrecognised text becomes authMessageUnknown.
				JsonValue error = jsonObject.get("error");

				if (error == null)
					authMessage = authMessageInvalid;
				else if (error.asString().equals("Already Printed"))
					authMessage = authMessagePrinted;
				else if (error.asString().equals("Invalid Hash"))
					authMessage = authMessageInvalid;
				else
					authMessage = authMessageUnknown;

				return false;
			}
		}
		catch(Exception e)
		{
			// Sets the timeout message before passing the exception on, so the caller's catch
			// block shows it.
			authMessage = authMessageTimeout;
			System.out.println("Error authenticating");
			throw e;
		}
		finally
		{
			// The reader is closed on every path, including the success return and the rethrow.
			try
			{
				if(in != null)
					in.close();
			}
			catch(IOException e)
			{
				System.out.println("Error closing connection");
			}
		}
	}
	
	/**
	 * Names containing OneNote, or PDF while TESTING is false, count as virtual without any
	 * probing. Other printers are probed with a page check, and true means the printer is left out
	 * of the list.
	 */
	private static boolean isVirtualPrinter(PrintService printer) {
		if(printer.getName().contains("OneNote")) {
			return(true);
		}
		
		// Any printer whose name contains PDF is treated as a virtual printer,
		// since the PrinterJob.defaultPage() check below does not work for some
		// virtual printers.
		if (printer.getName().contains("PDF") && TESTING == false)
		{
			return true;
		}
		else
		{
	        // A separate job is used only for probing; it never prints.
	        PrinterJob job = PrinterJob.getPrinterJob();
	        
	        try {
	        	job.setPrintService(printer);
			}
			catch (PrinterException e) {
				e.printStackTrace();
			}
	        
	        // Virtual printers generally report an imageable area equal to the
	        // whole page, so a page size that survives validation unchanged as
	        // imageable area marks a virtual printer.
	        PageFormat page = job.defaultPage();
	        // The full paper size of the printer's default page is saved for comparison.
	        double default_width = page.getWidth();
	        double default_height = page.getHeight();
	        
	        Paper paper = new Paper();
	        // Requests the largest possible imageable area, so validatePage clips it to what the
	        // printer can actually print on.
	        paper.setImageableArea(0.0, 0.0, Double.MAX_VALUE, Double.MAX_VALUE);
	        page.setPaper(paper);
	        PageFormat fixed_page = job.validatePage(page);
	        double fixed_width = fixed_page.getImageableWidth();
	        double fixed_height = fixed_page.getImageableHeight();
	        // If the clipped imageable area equals the whole default page, the printer has no
	        // unprintable margins and is treated as virtual. Example: 612 by 792 both before and
	        // after means virtual.
	        if(default_height == fixed_height && default_width == fixed_width) {
	        	return(true);
	        } else {
	        	return(false);
	        }
		}
	}

	// Updates the status label as the print service's queued job count changes
	class MyPrintServiceAttributeListener implements PrintServiceAttributeListener {
		/**
		 * queued records that a job was seen waiting, so a later zero count can be read as
		 * completion; done is set once that happens.
		 */
		public boolean queued = false;
		public boolean done = false;
		/**
		 * Called by the print service when its attributes change; only the queued job count is
		 * checked.
		 */
		public void attributeUpdate(PrintServiceAttributeEvent psae) {
			Attribute[] attrs = psae.getAttributes().toArray();
			for(int i = 0; i < attrs.length; i++) {
				if(attrs[i].getName().contains("queued-job-count")) {
					// The test matches digits within the attribute text, so a count of 10 or 21
					// also counts as queued.
					if(attrs[i].toString().contains("1")) {
						queued = true;
						print_interface.updateProgress("Printing Queued...");
					}
					else if(attrs[i].toString().contains("0") && queued == true) {
						System.out.println("**** Print Done ****");
						print_interface.updateProgress("Printing Complete.");
						done = true;
						// The listener removes itself after completion, so each print job gets a
						// fresh listener from startPrint.
						psae.getPrintService().removePrintServiceAttributeListener(this);
					}
				}
			}
		}
	}
	
	/**
	 * Replaces the process-wide defaults for HttpsURLConnection, so every connection opened
	 * afterward uses these settings. It always returns true and throws if TLS setup fails.
	 */
	public Boolean disableSSLValidation() throws Exception {	
 
		SSLContext sslContext = SSLContext.getInstance("TLS");
 
		// The trust manager's check methods accept any certificate chain without throwing, and it
		// lists no accepted issuers.
		sslContext.init(null, new TrustManager[] { new X509TrustManager() {
 
				@Override
				public void checkClientTrusted(
					X509Certificate[] x509Certificates, String s)
					throws CertificateException {
				}
	
				@Override
				public void checkServerTrusted(
					X509Certificate[] x509Certificates, String s)
					throws CertificateException {
				}
				
				public X509Certificate[] getAcceptedIssuers() {
				    return new X509Certificate[0];
				  }
			} 
		}, null);
	 
		// Only connections created after this call pick up the new socket factory.
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
	 
		// This verifier returns true for every host name, so certificate names are not compared
		// with the host being contacted.
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
    			public boolean verify(String hostname, SSLSession sslSession) {
       		 		return true;
    			}
		});
		
		return true;
	}
	
} //PrinterInterfaceImage(Class)
