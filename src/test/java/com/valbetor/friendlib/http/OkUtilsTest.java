/*
 * Runs OkUtils against a local MockWebServer. Each test queues canned responses in the order its
 * calls will use them, then checks the values returned and, for the multipart POST, the request
 * the server recorded.
 */
package com.valbetor.friendlib.http;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Job 20: OkUtils GET helpers and the multipart POST with attached files. */
@RunWith(RobolectricTestRunner.class)
public class OkUtilsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Each test instance gets its own server, which setUp starts and tearDown shuts down, so
	 * queued responses never carry over between tests.
	 */
	private final MockWebServer server = new MockWebServer();

	@Before
	public void setUp() throws Exception {
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private String url(String path) {
		// Builds an absolute URL on the server's local host and port, so the same string can later
		// be compared with the Referer header.
		return server.url(path).toString();
	}

	@Test
	public void getHelpersReturnBodyValueOrNothing() throws Exception {
		// The five responses are served in queue order, one for each call below, whatever path
		// that call uses.
		server.enqueue(new MockResponse().setBody("plain body"));
		server.enqueue(new MockResponse().setBody("{\"csrfmiddlewaretoken\":\"tok\"}"));
		server.enqueue(new MockResponse().setBody("{\"other\":1}"));
		server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"csrfmiddlewaretoken\":\"tok\"}"));
		server.enqueue(new MockResponse().setResponseCode(403).setBody("{\"csrfmiddlewaretoken\":\"tok\"}"));
		assertEquals("plain body", OkUtils.httpGet(url("/get")));
		assertEquals("tok", OkUtils.getJsonValueOf(url("/json"), "csrfmiddlewaretoken"));
		// The third answer lacks the key, so the result is null. The fourth has the key but status
		// 500, and its result is also null.
		assertNull(OkUtils.getJsonValueOf(url("/json"), "csrfmiddlewaretoken"));
		assertNull(OkUtils.getJsonValueOf(url("/json"), "csrfmiddlewaretoken"));
		// The fifth answer has status 403, and getDjangoCsrf returns an empty string for it rather
		// than null.
		assertEquals("", OkUtils.getDjangoCsrf(url("/csrf")));
	}

	@Test
	public void multipartPostsFieldsAndExistingFiles() throws Exception {
		File file = tmp.newFile("photo.txt");
		Files.write(file.toPath(), "file content".getBytes("UTF-8"));
		JSONArray files = new JSONArray();
		OkUtils.attachFile(files, "upload", "a.txt", file.getPath(), "text/plain");
		// This path does not exist, and the final body check shows that such an entry is left out
		// of the upload.
		OkUtils.attachFile(files, "gone", "b.txt", "/no/such/file", "text/plain");
		JSONObject data = new JSONObject().put(OkUtils.KEY_PARAMS, new JSONObject().put("name", "value"))
				.put(OkUtils.KEY_FILES, files);
		server.enqueue(new MockResponse().setBody("posted"));
		// This response is used by the second post in the try block, whose 500 status must come
		// back as an IOException.
		server.enqueue(new MockResponse().setResponseCode(500));

		assertEquals("posted", OkUtils.httpPostMultipart(new OkHttpClient(), url("/post"), data));
		RecordedRequest req = server.takeRequest();
		assertEquals("POST", req.getMethod());
		assertEquals(url("/post"), req.getHeader("Referer"));
		assertTrue(req.getHeader("Content-Type").startsWith("multipart/form-data"));
		String body = req.getBody().readUtf8();
		assertTrue(body, body.contains("Content-Disposition: form-data; name=\"name\"") && body.contains("value"));
		assertTrue(body, body.contains("form-data; name=\"upload\"; filename=\"a.txt\"")
				&& body.contains("Content-Type: text/plain") && body.contains("file content"));
		assertFalse(body, body.contains("gone"));

		try {
			OkUtils.httpPostMultipart(new OkHttpClient(), url("/post"), data);
			fail("a 500 answer throws");
		} catch (IOException expected) {
		}
	}
}
