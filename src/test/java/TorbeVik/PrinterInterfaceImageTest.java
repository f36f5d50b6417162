/*
 * Runs the whole program in this JVM and drives its Swing window from the test thread, the way a
 * person would. Once per class it adds a Label queue with lpadmin, starts PhotoHost.java as a
 * separate process on a free port and points the authURL property at it. Before each test main
 * opens a new window, and after each test every window is disposed. Print clicks go through
 * invokeLater so the test thread stays free to find and answer the modal dialogs that follow. The
 * photo host remembers printed codes for the whole class run, so a code prints only once across
 * all the tests.
 */
package TorbeVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.standard.QueuedJobCount;
import javax.print.event.PrintServiceAttributeEvent;
import javax.print.event.PrintServiceAttributeListener;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the program from main as a person would: types a code, clicks Print and answers the modal
 * dialogs. Needs a display and the printer queues Office (the default), Home, OneNote and
 * Office_PDF of stubs/printer.sh; adds a label printer, Label, whose pages have no letter size, and
 * starts the photo host's stand-in on the sample photos.
 */
public class PrinterInterfaceImageTest {
	/**
	 * Started once in startPhotoHost and destroyed in stopPhotoHost, so every test shares the
	 * photo host and its record of printed codes.
	 */
	static Process photo_host;

	@BeforeClass
	public static void startPhotoHost() throws Exception {
		// -E enables the new queue, its device is a file under /tmp, and its model is a label
		// printer from the CUPS sample driver.
		run("lpadmin", "-p", "Label", "-E", "-v", "file:///tmp/Label.ps", "-m", "drv:///sample.drv/dymo.ppd");
		int port;
		// Port 0 makes the system pick a free port; the socket is closed again so the photo host
		// can bind that port.
		try(ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Launches the single-file source with this JVM's own java binary; inheritIO puts the
		// photo host's log lines into the test output.
		photo_host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PhotoHost.java", "" + port, "stubs/photos").inheritIO().start();
		System.setProperty("authURL", "http://localhost:" + port + "/print/hash/");
		// Polls every 200 ms until the photo host accepts a connection; the 151st failure, after
		// roughly 30 seconds, is rethrown.
		for(int i = 0; ; i++) {
			try(Socket socket = new Socket("localhost", port)) {
				break;
			} catch(IOException e) {
				if(i == 150) throw e;
				Thread.sleep(200);
			}
		}
	}

	@AfterClass
	public static void stopPhotoHost() {
		photo_host.destroy();
	}

	@Before
	public void start() {
		PrinterInterfaceImage.main(new String[0]);
	}

	@After
	public void close() {
		// Also disposes dialogs still open after a failed test, so the next test's answer cannot
		// click a leftover one.
		for(Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	@Test
	public void mainOpensTheWindowAlsoWithNoDefaultPrinter() throws Exception {
		assertTrue(PrinterInterfaceImage.window.isShowing());
		assertEquals("www.photohost.example", PrinterInterfaceImage.window.getTitle());
		assertEquals("Status: Waiting", PrinterInterfaceImage.status.getText());
		assertTrue(find(PrinterInterfaceImage.window, JButton.class, "Print").isShowing());
		// Creates a queue, makes it the system default and deletes it, leaving the default
		// pointing at no printer.
		run("lpadmin", "-p", "Gone", "-v", "file:///dev/null");
		run("lpadmin", "-d", "Gone");
		run("lpadmin", "-x", "Gone");
		// A program of its own, since Java keeps the default printer that it saw last. It sets the
		// printer that its list shows, and prints Loading... once its window shows.
		Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "TorbeVik.PrinterInterfaceImage").redirectErrorStream(true).start();
		try(BufferedReader output = new BufferedReader(new InputStreamReader(program.getInputStream()))) {
			String printed = "", line;
			// Stops at Loading... or at end of output; if the program ends first, line is null and
			// the assertion fails with everything it printed as the message.
			while((line = output.readLine()) != null && !line.equals("Loading...")) {
				printed += line + "\n";
			}
			assertEquals(printed, "Loading...", line);
			assertTrue(printed, printed.contains("Printer Set"));
		} finally {
			program.destroy();
			// Restores Office as the default even when the assertions fail, because later tests
			// expect Office there.
			run("lpadmin", "-d", "Office");
		}
	}

	@Test
	public void rightClickOnTheCodeFieldPastesTheClipboard() throws Exception {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("abc123"), null);
		SwingUtilities.invokeAndWait(() -> {
			// A right press as Linux gives it: the popup trigger comes on press
			PrinterInterfaceImage.serial.dispatchEvent(new MouseEvent(PrinterInterfaceImage.serial, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 10, 10, 1, true, MouseEvent.BUTTON3));
			// The popup the listener showed on the press is the first element of the menu
			// selection path.
			JPopupMenu menu = (JPopupMenu)MenuSelectionManager.defaultManager().getSelectedPath()[0];
			find(menu, JMenuItem.class, "Paste").doClick();
		});
		assertEquals("abc123", PrinterInterfaceImage.serial.getText());
	}

	@Test
	public void printerListHidesVirtualPrintersAndTakesOnlyKnownNames() throws Exception {
		// OneNote and Office_PDF are installed but must be left out.
		assertEquals(Set.of("Office", "Home", "Label"), new HashSet<>(PrinterInterfaceImage.getInstalledPrinters()));
		// The text is null because a combo box is not a button; the first combo box found is the
		// printer list.
		assertEquals("Office", find(PrinterInterfaceImage.window, JComboBox.class, null).getSelectedItem());
		SwingUtilities.invokeAndWait(() -> PrinterInterfaceImage.print_interface.setPrinter("Nowhere"));
		assertEquals("Status: Printer Not Found!", PrinterInterfaceImage.status.getText());
	}

	@Test
	public void aPhotoPrintsOnceOnTheChosenPrinter() throws Exception {
		File office = new File("/tmp/Office.ps");
		File home = new File("/tmp/Home.ps");
		// Deleting the queue files first means assertPrinted waits for this run's page, not a
		// leftover one.
		office.delete();
		home.delete();
		clickPrint("portrait");
		answer("Print");
		assertPrinted(office);
		clickPrint("portrait");
		// The photo host now has portrait in its printed set, so it answers Already Printed.
		assertEquals("This image has already been printed.", answer("OK"));
		SwingUtilities.invokeAndWait(() -> find(PrinterInterfaceImage.window, JComboBox.class, null).setSelectedItem("Home"));
		long office_length = office.length();
		clickPrint("landscape");
		answer("Print");
		assertPrinted(home);
		// An unchanged Office file shows that the landscape photo went only to Home.
		assertEquals(office_length, office.length());
		SwingUtilities.invokeAndWait(() -> find(PrinterInterfaceImage.window, JComboBox.class, null).setSelectedItem("Label"));
		clickPrint("square");
		// The test only checks that the Label printer brings up a dialog with a Cancel button.
		answer("Cancel");
	}

	@Test
	public void refusedCodesAndFailedDownloadsShowTheirMessage() throws Exception {
		assertEquals("Please enter a valid authorization code.", messageFor(""));
		assertEquals("Please enter a valid authorization code.", messageFor("nosuchphoto"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Answers "busy" with an error, and any other code as a photo at the address it names
		server.createContext("/", exchange -> {
			// The code is the path without its leading slash, e.g. /busy gives busy.
			String code = exchange.getRequestURI().getPath().substring(1);
			// Any other code becomes the photo_url itself, e.g. nowhere gives photo_url nowhere.
			byte[] body = (code.equals("busy") ? "{\"success\":0,\"error\":\"Server Busy\"}" : "{\"success\":1,\"photo_url\":\"" + code + "\",\"orientation\":\"portrait\"}").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String auth_url = PrinterInterfaceImage.authURL;
		// The program's authURL field is swapped for this server and restored in finally so later
		// tests reach the photo host again.
		PrinterInterfaceImage.authURL = "http://localhost:" + server.getAddress().getPort() + "/";
		try {
			assertEquals("An Error has occurred, please try again.", messageFor("busy"));
			assertEquals("An Error has occurred, please try again.", messageFor("nowhere"));
			// Nothing is expected to listen on port 1, so downloading the photo fails to connect.
			assertEquals("Unable to connect to the server, please check your internet connection.", messageFor("http://localhost:1/photo.png"));
			server.stop(0);
			// With the server stopped, the code request itself cannot connect and shows the same
			// message.
			assertEquals("Unable to connect to the server, please check your internet connection.", messageFor("portrait"));
		} finally {
			PrinterInterfaceImage.authURL = auth_url;
		}
	}

	@Test
	public void queueListenerShowsQueuedThenComplete() {
		PrintServiceAttributeListener listener = PrinterInterfaceImage.print_interface.new MyPrintServiceAttributeListener();
		PrintService office = PrintServiceLookup.lookupDefaultPrintService();
		// A queued count of 1 reads as queued and 0 as complete.
		listener.attributeUpdate(new PrintServiceAttributeEvent(office, new HashPrintServiceAttributeSet(new QueuedJobCount(1))));
		assertEquals("Status: Printing Queued...", PrinterInterfaceImage.status.getText());
		listener.attributeUpdate(new PrintServiceAttributeEvent(office, new HashPrintServiceAttributeSet(new QueuedJobCount(0))));
		assertEquals("Status: Printing Complete.", PrinterInterfaceImage.status.getText());
	}

	@Test
	public void printScalesThePhotoIntoTheFrameCentred() throws Exception {
		// The aspect ratio is kept: 800:1000 is 0.8 and 554/693 is about 0.80, and the landscape
		// box is the same size turned sideways.
		assertEquals(new Rectangle(28, 50, 554, 693), drawn(800, 1000, true));
		assertEquals(new Rectangle(49, 28, 693, 554), drawn(1000, 800, false));
	}

	@Test
	public void disableSSLValidationAcceptsAnyHostName() throws Exception {
		assertTrue(PrinterInterfaceImage.print_interface.disableSSLValidation());
		assertTrue(HttpsURLConnection.getDefaultHostnameVerifier().verify("any.host.example", null));
	}

	// Draws a black photo of the given size onto a white page and returns the box it covers
	static Rectangle drawn(int width, int height, boolean portrait) throws Exception {
		// Sets the static image and orientation that print draws from.
		PrinterInterfaceImage.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		PrinterInterfaceImage.print_interface.portrait = portrait;
		// 792 points is the height of a default PageFormat's letter page, so a square page of that
		// size holds either orientation.
		BufferedImage page = new BufferedImage(792, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = page.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, 792, 792);
		assertEquals(Printable.PAGE_EXISTS, PrinterInterfaceImage.print_interface.print(graphics, new PageFormat(), 0));
		Rectangle box = null;
		// Every non-white pixel belongs to the black photo, so the union of those pixels is the
		// box it covers; this stays null if nothing is drawn.
		for(int x = 0; x < 792; x++) {
			for(int y = 0; y < 792; y++) {
				if(page.getRGB(x, y) != Color.WHITE.getRGB()) {
					box = box == null ? new Rectangle(x, y, 1, 1) : box.union(new Rectangle(x, y, 1, 1));
				}
			}
		}
		return(box);
	}

	static void clickPrint(String code) {
		// invokeLater, not invokeAndWait, because the click opens a modal dialog that would block
		// the test thread until someone answered it.
		SwingUtilities.invokeLater(() -> {
			PrinterInterfaceImage.serial.setText(code);
			find(PrinterInterfaceImage.window, JButton.class, "Print").doClick();
		});
	}

	static String messageFor(String code) throws Exception {
		clickPrint(code);
		return(answer("OK"));
	}

	// Waits for a showing dialog with the named button, clicks it, and returns its JOptionPane's message
	static String answer(String button_text) throws Exception {
		// Up to 600 rounds of 100 ms, about a minute.
		for(int i = 0; i < 600; i++) {
			for(Window dialog : Window.getWindows()) {
				// Only showing JDialogs are searched, which includes the dialogs JOptionPane
				// opens.
				AbstractButton button = dialog instanceof JDialog && dialog.isShowing() ? find((JDialog)dialog, AbstractButton.class, button_text) : null;
				if(button != null) {
					// The pane is null when the dialog is not an option pane, and then null is
					// returned.
					JOptionPane pane = find((JDialog)dialog, JOptionPane.class, null);
					SwingUtilities.invokeLater(button::doClick);
					while(dialog.isShowing()) Thread.sleep(50);
					return(pane == null ? null : (String)pane.getMessage());
				}
			}
			Thread.sleep(100);
		}
		fail("No dialog with a " + button_text + " button");
		// Never reached, because fail throws, but the method still needs a return.
		return(null);
	}

	static void assertPrinted(File queue_file) throws Exception {
		// Waits up to about a minute for the queue file to exist and contain the PostScript end
		// marker %%EOF.
		for(int i = 0; i < 600 && !(queue_file.exists() && new String(Files.readAllBytes(queue_file.toPath())).contains("%%EOF")); i++) {
			Thread.sleep(100);
		}
		// If the file never appeared, readAllBytes throws instead of the assertion failing.
		assertTrue(queue_file + " holds no page", new String(Files.readAllBytes(queue_file.toPath())).startsWith("%!PS"));
	}

	static void run(String... command) throws Exception {
		// Waits for the command to finish; its exit code is not read.
		new ProcessBuilder(command).inheritIO().start().waitFor();
	}

	// The first component of the type under parent; a button also needs the given text
	static <T> T find(Container parent, Class<T> type, String text) {
		// A depth-first search in component order; when searching for a button type, text must not
		// be null.
		for(Component child : parent.getComponents()) {
			if(type.isInstance(child) && (!(child instanceof AbstractButton) || text.equals(((AbstractButton)child).getText()))) {
				return(type.cast(child));
			}
			T found = child instanceof Container ? find((Container)child, type, text) : null;
			if(found != null) {
				return(found);
			}
		}
		return(null);
	}
}
