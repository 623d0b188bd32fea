/*
 * Stand-in for the www.dyndns.com account site (and, in main, the mail server), for runs and tests
 * here. It is not the real site.
 */
package org.obtarix.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * An HTTP proxy on 127.0.0.1 that tunnels "CONNECT www.dyndns.com:443" to an HTTPS server of its
 * own, which serves the login page at /account/entrance/.
 */
public class DyndnsAccountSite
{
	/** The key store of www.dyndns.com's self-signed certificate; the program's trust store too. */
	public static final String KEY_STORE = "/dyndns.p12";

	public static final String KEY_STORE_PASSWORD = "changeit";

	private static final SecureRandom random = new SecureRandom();

	private final String username;
	private final String password;


	/**
	 * Arguments: proxy port (3128), username and password of the account (by default those of
	 * ferris-dyndns-jmce-private.properties).
	 */
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 3128;
		start(port, args.length > 1 ? args[1] : "sampleuser", args.length > 2 ? args[2] : "samplepassword");
		System.out.println("Account site stand-in: proxy on 127.0.0.1:" + port);

		GreenMail greenMail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		greenMail.start();
		System.out.println("GreenMail: SMTP on 127.0.0.1:25");
		for (int printed = 0; ; )
		{
			greenMail.waitForIncomingEmail(Long.MAX_VALUE, printed + 1);
			MimeMessage[] messages = greenMail.getReceivedMessages();
			for (; printed < messages.length; printed++)
			{
				MimeMessage message = messages[printed];
				System.out.println("From: " + GreenMailUtil.getAddressList(message.getFrom()));
				System.out.println("To: " + GreenMailUtil.getAddressList(message.getAllRecipients()));
				System.out.println("Subject: " + message.getSubject());
				System.out.println(GreenMailUtil.getBody(message));
			}
		}
	}


	/**
	 * Starts the HTTPS server on a free loopback port and the proxy on the given one.
	 */
	public static void start(int proxyPort, String username, String password) throws Exception
	{
		DyndnsAccountSite site = new DyndnsAccountSite(username, password);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/account/entrance/", site::entrance);
		https.start();

		ServerSocket proxy = new ServerSocket(proxyPort, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (true)
			{
				try
				{
					Socket client = proxy.accept();
					new Thread(() -> tunnel(client, https.getAddress().getPort())).start();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}


	private DyndnsAccountSite(String username, String password)
	{
		this.username = username;
		this.password = password;
	}


	private static SSLContext sslContext() throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = DyndnsAccountSite.class.getResourceAsStream(KEY_STORE))
		{
			keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}


	/**
	 * Answers "CONNECT www.dyndns.com:443" with 200 and joins the client to the HTTPS server; any
	 * other request is refused.
	 */
	private static void tunnel(Socket client, int httpsPort)
	{
		try (Socket c = client)
		{
			InputStream in = c.getInputStream();
			String requestLine = readLine(in);
			while (!readLine(in).isEmpty())
			{
				// skip the headers
			}
			OutputStream out = c.getOutputStream();
			if (!requestLine.startsWith("CONNECT www.dyndns.com:443 "))
			{
				out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			try (Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsPort))
			{
				Thread upstream = new Thread(() -> copy(in, server));
				upstream.start();
				copy(server.getInputStream(), c);
				upstream.join();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/** Copies until the end of the stream, then ends the output of the other side. */
	private static void copy(InputStream in, Socket to)
	{
		try
		{
			in.transferTo(to.getOutputStream());
			to.shutdownOutput();
		}
		catch (IOException e)
		{
			// the other side closed the connection
		}
	}


	private static String readLine(InputStream in) throws IOException
	{
		StringBuilder line = new StringBuilder();
		for (int b = in.read(); b >= 0 && b != '\n'; b = in.read())
		{
			if (b != '\r')
			{
				line.append((char) b);
			}
		}
		return line.toString();
	}


	/**
	 * GET gives the login page with a fresh multiform token, remembered in the session cookie. POST
	 * logs in where the cookie's token equals multiform and the account's username and password
	 * are given.
	 */
	private void entrance(HttpExchange exchange) throws IOException
	{
		exchange.getRequestBody().readAllBytes();
		String page;
		if (exchange.getRequestMethod().equals("GET"))
		{
			String token = Long.toHexString(random.nextLong());
			exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
			page = "<html><body><form method='post' action='/account/entrance/'>"
					+ "<input type='hidden' name='multiform' value='" + token + "'>"
					+ "<input name='username'><input name='password' type='password'>"
					+ "<input type='submit' name='submit' value='Log in'></form></body></html>";
		}
		else
		{
			Map<String, String> query = pairs(exchange.getRequestURI().getRawQuery(), "&");
			Map<String, String> cookies = pairs(exchange.getRequestHeaders().getFirst("Cookie"), ";");
			boolean loggedIn = query.get("multiform") != null && query.get("multiform").equals(cookies.get("session"))
					&& username.equals(query.get("username")) && password.equals(query.get("password"));
			page = loggedIn ? "<html><body>Welcome&nbsp;<b>" + username + "</b></body></html>"
					: "<html><body>Login failed: wrong username, password or session.</body></html>";
		}
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}


	/** Splits "a=1&b=2" (or a Cookie header on ';') into decoded name-value pairs. */
	private static Map<String, String> pairs(String text, String separator)
	{
		Map<String, String> pairs = new HashMap<String, String>();
		if (text != null)
		{
			for (String pair : text.split(separator))
			{
				String[] nameValue = pair.trim().split("=", 2);
				if (nameValue.length == 2)
				{
					pairs.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
							URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
				}
			}
		}
		return pairs;
	}
}
