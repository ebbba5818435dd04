/*
 * Sends one HTTP/1.1 request over a raw socket and reads its reply by hand. Callers set the URL
 * and options with the setters and call init to connect, either directly or through a proxy (a
 * CONNECT tunnel for https), with TLS on top for https. They then call initChunkedTransfer to
 * write the head and get a chunked body stream, initProcessResponse for the status code, and
 * getTransferInputStream for the headers and body. The three response steps share one buffered
 * stream, in, so status, headers and body must be read in that order.
 */
package com.brivelia.trustedx.client.axis;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.axis.encoding.Base64;

import com.brivelia.trustedx.jsse.TxX509Provider;

/**
 * HTTP/1.1 client on a plain socket: sends a request with a chunked body and reads the reply.
 * For https the socket is wrapped in TLS, with the trust managers of the jsse provider.
 */
public class SendSoapHttpStream {

	/**
	 * HTTP requires this line end in request heads, header lines and chunk framing.
	 */
	protected static final String CRLF = "\r\n";

	protected URL     url = null;
	/**
	 * In milliseconds, used as both the connect timeout and the read timeout; 0 gives no limit on
	 * either.
	 */
	protected int     timeout = 0;
	protected boolean useTrustStore = false;
	protected String  trustPath = null;
	protected String  trustPwd = null;
	protected boolean useKeystore = false;
	protected String  keyPath = null;
	protected String  keyPwd = null;
	protected String  keyType = null;
	protected boolean proxy = false;
	protected String  proxyHost = null;
	/**
	 * Kept as text and parsed only in init, so a bad value fails at connect time with
	 * NumberFormatException.
	 */
	protected String  proxyPort = null;
	/**
	 * Encoded to Base64 as it stands and sent in Proxy-Authorization; null sends no such header.
	 */
	protected String  proxyUserInfo = null;
	/**
	 * The TLS trust choice in createSSLContext tests useNoValidation first, then
	 * allowCriticalExtensions, then validationAlg.
	 */
	protected boolean allowCriticalExtensions = false;
	protected boolean useNoValidation = false;
	protected String  validationAlg = null;

	/**
	 * For https, init replaces the plain socket with the TLS socket layered over it.
	 */
	protected Socket      socket = null;
	/**
	 * Created lazily by initProcessResponse and reset by init, so status, headers and body come
	 * from one buffer.
	 */
	protected InputStream in = null;

	/**
	 * Opens the connection to the URL, or to the proxy (a CONNECT tunnel for https), and starts
	 * TLS for https.
	 */
	public void init() throws Exception {
		boolean https = "https".equalsIgnoreCase(url.getProtocol());
		String host = url.getHost();
		int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();

		socket = new Socket();
		// Set before connecting, so reading the proxy's CONNECT reply is bounded too.
		if (timeout > 0) socket.setSoTimeout(timeout);
		if (proxy) {
			socket.connect(new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)), timeout);
			if (https) {
				StringBuffer sb = new StringBuffer();
				sb.append("CONNECT ").append(host).append(":").append(port).append(" HTTP/1.1").append(CRLF);
				sb.append("Host: ").append(host).append(":").append(port).append(CRLF);
				appendProxyAuthorization(sb);
				sb.append(CRLF);
				socket.getOutputStream().write(sb.toString().getBytes("ISO-8859-1"));
				socket.getOutputStream().flush();
				// This creates in on the plain socket; readHeaders then drains the proxy's headers
				// into a throwaway table, so TLS starts right after the blank line.
				int status = initProcessResponse(socket);
				readHeaders(new Hashtable());
				// Only 2xx opens the tunnel; any other status, such as 407, throws before TLS
				// starts.
				if (!isSuccesfulStatus(status))
					throw new TxAxisClientException("ProxyConnectFailed: " + status);
			}
		} else {
			socket.connect(new InetSocketAddress(host, port), timeout);
		}
		if (https) {
			// autoClose is true, so closing the TLS socket also closes the plain one; host and
			// port are passed for the TLS session.
			socket = createSSLContext().getSocketFactory().createSocket(socket, host, port, true);
		}
		in = null;
	}

	/**
	 * Builds the TLS context from the Ssl, Truststore and Keystore options.
	 */
	protected SSLContext createSSLContext() throws Exception {
		// Maps validationAlg as follows: "CHAIN" becomes SunX509, empty or null uses the platform
		// default, and any other name goes to getInstance as it is, which throws
		// NoSuchAlgorithmException if no provider offers it.
		TrustManagerFactory tmf;
		if (useNoValidation)
			tmf = TrustManagerFactory.getInstance("NoValidation", new TxX509Provider());
		else if (allowCriticalExtensions)
			tmf = TrustManagerFactory.getInstance("TxTrustX509", new TxX509Provider());
		else if (validationAlg == null || validationAlg.length() == 0)
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		else
			tmf = TrustManagerFactory.getInstance("CHAIN".equals(validationAlg) ? "SunX509" : validationAlg);
		// A null key store makes the factory use its default trust source.
		tmf.init(useTrustStore ? loadKeyStore(trustPath, trustPwd, "JKS") : null);

		KeyManager[] km = null;
		if (useKeystore) {
			// Client keys always come from the provider's TxTrustX509 factory; the store type
			// defaults to JKS.
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("TxTrustX509", new TxX509Provider());
			// The same password opens the store and recovers the private keys.
			kmf.init(loadKeyStore(keyPath, keyPwd, keyType != null ? keyType : "JKS"),
					keyPwd != null ? keyPwd.toCharArray() : null);
			km = kmf.getKeyManagers();
		}
		SSLContext ctx = SSLContext.getInstance("TLS");
		// A null SecureRandom lets the context choose its default.
		ctx.init(km, tmf.getTrustManagers(), null);
		return ctx;
	}

	/**
	 * Opens the file and closes it in finally even when load throws; a null password loads the
	 * store without the integrity check.
	 */
	protected KeyStore loadKeyStore(String path, String pwd, String type) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		FileInputStream fis = new FileInputStream(path);
		try {
			ks.load(fis, pwd != null ? pwd.toCharArray() : null);
		} finally {
			fis.close();
		}
		return ks;
	}

	protected void appendProxyAuthorization(StringBuffer sb) throws Exception {
		if (proxyUserInfo != null) {
			sb.append("Proxy-Authorization: Basic ")
				.append(Base64.encode(proxyUserInfo.getBytes("UTF-8"))).append(CRLF);
		}
	}

	/**
	 * Writes the request line (target null = the URL's path and query), Host, the given headers
	 * and Transfer-Encoding: chunked.
	 *
	 * @return the body stream; closing it writes the last chunk and leaves the socket open
	 */
	public OutputStream initChunkedTransfer(Socket socket, Hashtable headers, String target, String method) throws Exception {
		// A null target means the URL's path and query; an empty one becomes "/".
		if (target == null) {
			target = url.getFile().length() == 0 ? "/" : url.getFile();
			// A plain http proxy takes the absolute URL
			if (proxy && !"https".equalsIgnoreCase(url.getProtocol()))
				target = url.getProtocol() + "://" + url.getAuthority() + target;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(method).append(" ").append(target).append(" HTTP/1.1").append(CRLF);
		sb.append("Host: ").append(url.getAuthority()).append(CRLF);
		// For https through a proxy the credentials were sent in the CONNECT, and this head goes
		// through the tunnel, so it carries none.
		if (proxy && !"https".equalsIgnoreCase(url.getProtocol()))
			appendProxyAuthorization(sb);
		// Hashtable order is not defined, so headers go out in no fixed order; names and values
		// are written via toString.
		for (Enumeration e = headers.keys(); e.hasMoreElements();) {
			Object name = e.nextElement();
			sb.append(name).append(": ").append(headers.get(name)).append(CRLF);
		}
		sb.append("Transfer-Encoding: chunked").append(CRLF).append(CRLF);
		OutputStream os = socket.getOutputStream();
		// The head is written without a flush; the chunked stream's flush or close pushes it out.
		os.write(sb.toString().getBytes("ISO-8859-1"));
		return new ChunkedOutputStream(os);
	}

	/**
	 * Reads the status line.
	 *
	 * @return the HTTP status code
	 */
	public int initProcessResponse(Socket socket) throws Exception {
		// Created only once, so later reads of headers and body continue from the same buffer
		// position.
		if (in == null) in = new BufferedInputStream(socket.getInputStream());
		String line = readLine(in);
		if (line == null) throw new EOFException("No HTTP response");
		// Splits on runs of spaces: "HTTP/1.1 200 OK" gives ["HTTP/1.1","200","OK"] and returns
		// 200; a non-numeric code throws NumberFormatException.
		String[] parts = line.split(" +");
		if (parts.length < 2 || !parts[0].startsWith("HTTP/"))
			throw new TxAxisClientException("HttpBadStatusLine: " + line);
		return Integer.parseInt(parts[1]);
	}

	/**
	 * Fills the header table (lower-cased names) and returns the body: chunked, of
	 * Content-Length, or up to the end of the stream.
	 */
	public InputStream getTransferInputStream(Socket socket, Hashtable headers) throws Exception {
		// Relies on in having been set by initProcessResponse.
		readHeaders(headers);
		String te = (String) headers.get("transfer-encoding");
		String cl = (String) headers.get("content-length");
		// Chunked takes priority over Content-Length and is matched anywhere in the value, e.g.
		// "gzip, chunked".
		if (te != null && te.toLowerCase().indexOf("chunked") >= 0)
			return new BodyInputStream(in, true, 0);
		// With neither header, Long.MAX_VALUE means the body runs until the stream ends.
		return new BodyInputStream(in, false, cl != null ? Long.parseLong(cl.trim()) : Long.MAX_VALUE);
	}

	protected void readHeaders(Hashtable headers) throws IOException {
		String line;
		// Stops at the blank line or at the end of the stream. Lines with no colon, or with one at
		// position 0, are skipped, and a repeated name keeps its last value.
		while ((line = readLine(in)) != null && line.length() > 0) {
			int i = line.indexOf(':');
			if (i > 0) headers.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
		}
	}

	/**
	 * @return the line without its end, or null at the end of the stream
	 */
	protected static String readLine(InputStream is) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// Reads byte by byte, so the buffered stream is never read past the line; a \r anywhere is
		// dropped and \n ends the line.
		while ((c = is.read()) != -1 && c != '\n') {
			if (c != '\r') line.write(c);
		}
		// Null only when the stream ends before any byte; a last line without \n is still
		// returned. ISO-8859-1 maps each byte to one char.
		if (c == -1 && line.size() == 0) return null;
		return line.toString("ISO-8859-1");
	}

	public boolean isSuccesfulStatus(int status) {
		return status >= 200 && status < 300;
	}

	public boolean isInternalErrorStatus(int status) {
		return status == 500;
	}

	/**
	 * Writes the data as chunks and the last chunk on close; the socket stays open.
	 */
	protected static class ChunkedOutputStream extends OutputStream {
		protected OutputStream out;
		/**
		 * A chunk goes out only when the buffer is full, on flush, or on close, so no chunk
		 * exceeds 8192 bytes.
		 */
		protected byte[]       buf = new byte[8192];
		protected int          count = 0;
		protected boolean      closed = false;

		public ChunkedOutputStream(OutputStream out) {
			this.out = out;
		}

		public void write(int b) throws IOException {
			// Sends the full buffer as a chunk before storing the new byte.
			if (count == buf.length) writeChunk();
			buf[count++] = (byte) b;
		}

		public void write(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				if (count == buf.length) writeChunk();
				// Copies as much as fits. For example, 20000 bytes into an empty buffer go out as
				// two 8192-byte chunks, and 3616 stay buffered.
				int n = Math.min(len, buf.length - count);
				System.arraycopy(b, off, buf, count, n);
				count += n;
				off += n;
				len -= n;
			}
		}

		protected void writeChunk() throws IOException {
			// An empty chunk is skipped because a zero-size chunk would mark the end of the body.
			if (count == 0) return;
			// The size is in hex: 8192 bytes gives "2000\r\n".
			out.write((Integer.toHexString(count) + CRLF).getBytes("ISO-8859-1"));
			out.write(buf, 0, count);
			out.write(CRLF.getBytes("ISO-8859-1"));
			count = 0;
		}

		public void flush() throws IOException {
			writeChunk();
			out.flush();
		}

		public void close() throws IOException {
			// The flag makes a second close do nothing, so the terminator is written once.
			if (closed) return;
			closed = true;
			writeChunk();
			// Writes the last chunk and an empty trailer; out is flushed but not closed, so the
			// socket can still read the reply.
			out.write(("0" + CRLF + CRLF).getBytes("ISO-8859-1"));
			out.flush();
		}
	}

	/**
	 * Response body: chunked, of a given length, or up to the end of the stream
	 * (length Long.MAX_VALUE).
	 */
	protected static class BodyInputStream extends FilterInputStream {
		protected boolean chunked;
		/**
		 * Bytes left in the current chunk, or in the whole body when not chunked.
		 */
		protected long    left;
		/**
		 * False until the first chunk-size line is read; after that, each new size line is
		 * preceded by the CRLF that ends the previous chunk's data.
		 */
		protected boolean started = false;
		protected boolean eof = false;

		public BodyInputStream(InputStream in, boolean chunked, long left) {
			super(in);
			this.chunked = chunked;
			this.left = left;
		}

		public int read() throws IOException {
			byte[] b = new byte[1];
			// Masked to 0..255 so a byte of 0xFF is not taken for end of stream.
			return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (eof) return -1;
			if (chunked && left == 0) {
				// Consumes the CRLF after the previous chunk's data before the next size line.
				if (started) readLine(in);
				started = true;
				String size = readLine(in);
				if (size == null) throw new EOFException("Chunk size expected");
				int i = size.indexOf(';');
				// Chunk extensions after ';' are dropped: "1a;x=y" gives 26.
				left = Long.parseLong((i >= 0 ? size.substring(0, i) : size).trim(), 16);
				// Size 0 is the last chunk; its trailer lines are read and discarded up to the
				// blank line.
				if (left == 0) {
					String trailer;
					while ((trailer = readLine(in)) != null && trailer.length() > 0);
				}
			}
			if (left == 0) {
				eof = true;
				return -1;
			}
			// Capped at left so a read never goes past the current chunk or the body's end.
			int r = in.read(b, off, (int) Math.min(len, left));
			if (r == -1) {
				// Early end is an error for chunked or sized bodies; only an unsized body ends
				// normally at end of stream.
				if (chunked || left != Long.MAX_VALUE) throw new EOFException("Body ended early");
				eof = true;
				return -1;
			}
			left -= r;
			return r;
		}

		public int available() throws IOException {
			// Capped by left so bytes beyond the body are not reported.
			return eof ? 0 : (int) Math.min(in.available(), left);
		}
	}

	public Socket getSocket() {
		return socket;
	}

	/**
	 * Throws MalformedURLException for text that is not a URL.
	 */
	public void setUrl(String url) throws Exception {
		this.url = new URL(url);
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setUseTrustStore(boolean useTrustStore) {
		this.useTrustStore = useTrustStore;
	}

	public void setTrustPath(String trustPath) {
		this.trustPath = trustPath;
	}

	public void setTrustPwd(String trustPwd) {
		this.trustPwd = trustPwd;
	}

	public void setUseKeystore(boolean useKeystore) {
		this.useKeystore = useKeystore;
	}

	public void setKeyPath(String keyPath) {
		this.keyPath = keyPath;
	}

	public void setKeyPwd(String keyPwd) {
		this.keyPwd = keyPwd;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public void setProxy(boolean proxy) {
		this.proxy = proxy;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public void setProxyUserInfo(String proxyUserInfo) {
		this.proxyUserInfo = proxyUserInfo;
	}

	public void setAllowCriticalExtensions(boolean allowCriticalExtensions) {
		this.allowCriticalExtensions = allowCriticalExtensions;
	}

	public void setUseNoValidation(boolean useNoValidation) {
		this.useNoValidation = useNoValidation;
	}

	public void setValidationAlg(String validationAlg) {
		this.validationAlg = validationAlg;
	}
}
