package ss.net;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class ConnectionMgr {

	public static ConnectionMgr instance = new ConnectionMgr();

	final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	/**
	 * An HTTP GET's body; throws on a status other than 2xx.
	 */
	public byte[] getPage(String url) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(url)));
	}

	public byte[] send(HttpRequest.Builder request) throws Exception {
		HttpRequest r = request.build();
		HttpResponse<byte[]> res;
		try {
			res = client.send(r, HttpResponse.BodyHandlers.ofByteArray());
		} catch (IOException e) {
			// The client's connect errors carry no message of their own.
			throw new IOException(r.method() + " " + r.uri() + ": " + e, e);
		}
		if (res.statusCode() / 100 != 2)
			throw new Exception(r.method() + " " + r.uri() + ": HTTP " + res.statusCode());
		return res.body();
	}
}
