package com.renrevia.admin.servletfilter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * A request whose body can be read more than once: the body of the wrapped request is read once, when the
 * wrapper is made, and every getInputStream() or getReader() starts again at its beginning. The security
 * filter reads the body to check the parameters, and the servlet behind it reads it again.
 */
public class MultiReadableRequest extends HttpServletRequestWrapper {

	private final byte[] body;

	public MultiReadableRequest(HttpServletRequest request) throws IOException {
		super(request);
		body = IOUtils.toByteArray(request.getInputStream());
	}

	/** A new stream over the whole body. */
	@Override
	public ServletInputStream getInputStream() throws IOException {
		final ByteArrayInputStream in = new ByteArrayInputStream(body);
		return new ServletInputStream() {
			@Override
			public int read() throws IOException {
				return in.read();
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return in.read(b, off, len);
			}

			@Override
			public boolean isFinished() {
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener listener) {
				// the whole body is in memory: it is available at once
				try {
					if (!isFinished())
						listener.onDataAvailable();
					listener.onAllDataRead();
				}
				catch (IOException e) {
					listener.onError(e);
				}
			}
		};
	}

	/** A new reader over the whole body, in the request's character encoding (UTF-8 when none is set). */
	@Override
	public BufferedReader getReader() throws IOException {
		String encoding = getCharacterEncoding();
		return new BufferedReader(new InputStreamReader(getInputStream(), encoding == null ? "UTF-8" : encoding));
	}
}
