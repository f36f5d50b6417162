/*
 * Stand-in for the photo host's print server (https://www.photohost.example), which can't be had
 * here. Run as: java stubs/PhotoHost.java PORT FOLDER
 * Each image file in FOLDER is a photo, and its name without the extension is its authorization
 * code. GET /print/hash/<code> answers the JSON that authenticate reads: the photo's URL and
 * orientation the first time, "Already Printed" after that, "Invalid Hash" for a code with no
 * photo. GET /photos/<file> serves the photo's bytes.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

public class PhotoHost {
	static File folder;
	static Set<String> printed = new HashSet<>();

	public static void main(String[] args) throws IOException {
		folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/print/hash/", PhotoHost::answerCode);
		server.createContext("/photos/", PhotoHost::sendPhoto);
		server.start();
		System.out.println("Photo host stand-in on port " + args[0] + ", photos in " + folder);
	}

	static File findPhoto(String code) {
		for(File file : folder.listFiles()) {
			String name = file.getName();
			if(name.contains(".") && name.substring(0, name.lastIndexOf('.')).equals(code)) {
				return(file);
			}
		}
		return(null);
	}

	static synchronized void answerCode(HttpExchange exchange) throws IOException {
		String code = exchange.getRequestURI().getPath().substring("/print/hash/".length());
		File photo = findPhoto(code);
		String reply;
		if(photo == null) {
			reply = "{\"success\":0,\"error\":\"Invalid Hash\"}";
		} else if(!printed.add(code)) {
			reply = "{\"success\":0,\"error\":\"Already Printed\"}";
		} else {
			BufferedImage image = ImageIO.read(photo);
			String orientation = image.getHeight() >= image.getWidth() ? "portrait" : "landscape";
			String photo_url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/photos/" + photo.getName();
			reply = "{\"success\":1,\"photo_url\":\"" + photo_url + "\",\"orientation\":\"" + orientation + "\"}";
		}
		System.out.println("Code " + code + ": " + reply);
		send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
	}

	static void sendPhoto(HttpExchange exchange) throws IOException {
		File photo = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
		if(photo.isFile()) {
			send(exchange, 200, Files.readAllBytes(photo.toPath()));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
