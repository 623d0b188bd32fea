/*
 * Drives HttpRequestRunner and BasicAuthenticationUrlConnection against a JDK HttpServer on a free
 * loopback port that records each exchange and the last request body. Each path answers with its
 * own name, /old redirects to /x, and the other answers set a session cookie. With that the tests
 * can see redirects followed, query placeholders filled, multipart bodies built and cookies kept
 * across requests. They also check that Basic credentials are sent up front and that requests are
 * routed through the http.proxyHost and http.proxyPort properties, with errors for bad values.
 */
package org.obtarix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.obtarix.net.runner.HttpRequestRunner;
import org.obtarix.net.runner.HttpResponseHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs requests against a server on 127.0.0.1 that records the requests it got.
 */
public class NetRequestsTest
{
	private HttpServer server;
	private int port;
	/**
	 * Written by server threads and read by the test thread, hence a copy-on-write list.
	 */
	private final List<HttpExchange> requests = new CopyOnWriteArrayList<HttpExchange>();
	/**
	 * Volatile for the same reason: the server thread sets it, and the test reads it after the
	 * call returns.
	 */
	private volatile String lastBody;

	/**
	 * Reads the whole response body into a one-element list, which is the form the runner's calls
	 * return.
	 */
	private final HttpResponseHandler<String> handler = new HttpResponseHandler<String>()
	{
		public List<String> response(InputStream stream)
		{
			return Collections.singletonList(read(stream));
		}
	};

	private HttpExchange last()
	{
		return requests.get(requests.size() - 1);
	}

	private static String read(InputStream stream)
	{
		try
		{
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			// Unchecked, so the handler and the server lambda can call this without declaring
			// IOException.
			throw new RuntimeException(e);
		}
	}

	@Before
	public void startServer() throws IOException
	{
		// Port 0 lets the system pick a free port, which is read back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange);
			// The body is read before answering, for GET as well as POST, so lastBody holds the
			// body of the latest request.
			lastBody = read(exchange.getRequestBody());
			if (exchange.getRequestURI().getPath().equals("/old"))
			{
				exchange.getResponseHeaders().add("Location", "/x");
				// Length -1 sends the redirect with no body.
				exchange.sendResponseHeaders(302, -1);
			}
			else
			{
				exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
				byte[] body = ("answer " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		port = server.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
		// The proxy test sets these, and clearing them keeps later tests from going through a
		// proxy.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void getAndPostCarryParametersFilesAndCookies() throws IOException
	{
		File file = File.createTempFile("part", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "file content".getBytes(StandardCharsets.UTF_8));

		HttpRequestRunner<String> runner = new HttpRequestRunner<String>(new AuthScope("127.0.0.1", port));
		// Parameters fill the ? placeholders in order: "a b&c" goes to a, form-encoded as a+b%26c,
		// and the file goes to b.
		runner.addParameter("a b&c");
		runner.addParameter(file);
		runner.addCookie("added", "1", "127.0.0.1", "/");

		// GET /old is answered with a 302 to /x, which the runner follows, so the handler sees the
		// body of /x. The added cookie rides on the first request.
		assertEquals("answer /x", runner.get("/old?a=?&b=?", handler).get(0));
		HttpExchange first = requests.get(0);
		assertEquals("GET", first.getRequestMethod());
		assertTrue(first.getRequestURI().getRawQuery().startsWith("a=a+b%26c&b="));
		assertTrue(first.getRequestHeaders().get("Cookie").toString().contains("added=1"));

		assertEquals("answer /x", runner.post("/x?a=?&b=?", handler).get(0));
		assertEquals("POST", last().getRequestMethod());
		assertTrue(last().getRequestURI().getRawQuery().startsWith("a=a+b%26c&b="));
		// The earlier answers set session=abc, and it is sent back on this request.
		assertTrue(last().getRequestHeaders().get("Cookie").toString().contains("session=abc"));
		// A POST also puts the values in a multipart body: a text part for a, and a file part for
		// b carrying the file's name.
		assertTrue(lastBody, lastBody.contains("name=\"a\"") && lastBody.contains("a b&c"));
		assertTrue(lastBody, lastBody.contains("name=\"b\"; filename=\"" + file.getName() + "\"")
				&& lastBody.contains("file content"));

		// A null value adds a third parameter for c. The part for c is left out of the multipart
		// body while a is still sent.
		runner.addParameter((String) null);
		assertEquals("answer /x", runner.post("/x?a=?&b=?&c=?", handler).get(0));
		assertTrue(lastBody, lastBody.contains("a b&c") && !lastBody.contains("name=\"c\""));
	}

	@Test
	public void credentialsAreSentPreemptively()
	{
		new HttpRequestRunner<String>(new AuthScope("127.0.0.1", port), new UsernamePasswordCredentials("user", "pass"))
				.get("/x", handler);
		// The server never answers 401, so this header shows the credentials went out with the
		// first request.
		assertEquals("Basic dXNlcjpwYXNz", last().getRequestHeaders().getFirst("Authorization"));
	}

	@Test
	public void basicAuthenticationUrlConnectionSendsHeaderAndReadsBody() throws IOException
	{
		BasicAuthenticationUrlConnection connection = new BasicAuthenticationUrlConnection(
				new URL("http://127.0.0.1:" + port + "/y"), "user", "pass");
		assertEquals("answer /y", read(connection.getInputStream()));
		assertEquals("Basic dXNlcjpwYXNz", last().getRequestHeaders().getFirst("Authorization"));
		connection.close();
	}

	@Test
	public void proxySettingsRouteRequestsOrFail()
	{
		// The runner is aimed at a remote host. The properties are set after construction and
		// still take effect, so they are read on each request.
		HttpRequestRunner<String> runner = new HttpRequestRunner<String>(new AuthScope("www.example.com", AuthScope.ANY_PORT));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		assertEquals("answer /z", runner.get("/z", handler).get(0));
		// An absolute URI in the request line shows the request came to this server as a proxy.
		assertEquals("http://www.example.com/z", last().getRequestURI().toString());

		// Each bad pair of properties makes the request fail with its own code and a message that
		// quotes the values: a non-numeric port, an empty host with a port, and an empty port with
		// a host.
		assertProxyError(runner, "127.0.0.1", "x1", NetExceptionCode.NET00004,
				"The proxy port \"x1\" (system property http.proxyPort) is not a number.");
		assertProxyError(runner, "", "3128", NetExceptionCode.NET00005,
				"The system property http.proxyHost is empty while http.proxyPort is \"3128\".");
		assertProxyError(runner, "127.0.0.1", "", NetExceptionCode.NET00006,
				"The system property http.proxyPort is empty while http.proxyHost is \"127.0.0.1\".");
	}

	private void assertProxyError(HttpRequestRunner<String> runner, String host, String port,
			NetExceptionCode code, String message)
	{
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", port);
		try
		{
			runner.get("/z", handler);
			fail("no NetException");
		}
		catch (NetException e)
		{
			assertEquals(code, e.getCode());
			assertEquals(message, e.getMessage());
		}
	}
}
