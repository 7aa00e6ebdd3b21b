// Stand-in for the image server that the page's links point at: java stubs/ImageServer.java PORT FOLDER
// answers GET /DownloadImage?NAME with the bytes of the file NAME in FOLDER, or 404.
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ImageServer
{
	public static void main(String[] args) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/DownloadImage", exchange ->
		{
			File f = new File(args[1], "" + exchange.getRequestURI().getQuery());
			if (f.isFile())
			{
				byte[] body = Files.readAllBytes(f.toPath());
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			else
			{
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}
}
