/*
 * A stand-in for the transfer server, for running and testing the client here: the real server
 * can't be had. It serves the six commands that git.eftp.TransferUtil sends (1000 to 1005) on a
 * folder of files, ROOT, as ../shared/PROTOCOL.md lays them out.
 *
 * Start: java stubs/EftpServerStub.java PORT ROOT
 */
package stubs;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public class EftpServerStub {
	private static final int CHUNK = 42960;
	private final File root;
	/** batch id -> status: "1" given, "2" its transfer has ended */
	private final Map<String, String> batches = new ConcurrentHashMap<String, String>();
	private final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());

	public EftpServerStub(File root) {
		this.root = root;
	}

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("EFTP server stand-in on port " + args[0] + ", ROOT " + new File(args[1]).getAbsolutePath());
		new EftpServerStub(new File(args[1])).serve(server);
	}

	/** Accepts until the server socket is closed; each connection gets its own daemon thread. */
	public void serve(ServerSocket server) {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				Thread thread = new Thread(new Runnable() {
					public void run() {
						handle(socket);
					}
				});
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void handle(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			byte[] req;
			while ((req = readFrame(in)) != null) {
				String cmd = field(req, 0, 4);
				if (cmd.equals("1000")) {
					String id = String.valueOf(lastId.incrementAndGet());
					batches.put(id, "1");
					send(out, reply("0000", 4, 192, "batch id given", 196, id));
				} else if (cmd.equals("1001")) {
					upload(in, out, field(req, 36, 292), field(req, 292, req.length));
				} else if (cmd.equals("1002")) {
					download(in, out, field(req, 36, 292), field(req, 292, req.length));
				} else if (cmd.equals("1003")) {
					String status = batches.get(field(req, 4, req.length));
					send(out, status == null ? reply("100301", 7, 60, "no such batch id", 67, "3")
							: reply("000000", 7, 60, status.equals("2") ? "transfer ended" : "transfer not ended", 67, status));
				} else if (cmd.equals("1004")) {
					seek(out, new File(root, field(req, 36, 292)), field(req, 292, 548));
				} else if (cmd.equals("1005")) {
					File ok = new File(new File(root, field(req, 36, 292)), field(req, 292, 548) + ".OK");
					String name = ok.getName().length() > 64 ? ok.getName().substring(0, 64) : ok.getName();
					send(out, ok.isFile() ? reply("000000", 7, 128, "", 196, name)
							: reply("100501", 7, 128, "no " + name + " in the folder", 196, ""));
				}
			}
		} catch (IOException e) {
			System.out.println("connection ended: " + e.getMessage());
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void upload(DataInputStream in, OutputStream out, String name, String id) throws IOException {
		File file = new File(root, name);
		file.getParentFile().mkdirs();
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
		} catch (IOException e) {
			send(out, reply("100101", 7, 60, "can not store " + name, 7, ""));
			return;
		}
		byte[] frame;
		try {
			send(out, reply("000000", 7, 60, "ready to receive", 7, ""));
			while ((frame = readFrame(in)) != null && frame[0] == '0') {
				fos.write(frame, 6, Integer.parseInt(new String(frame, 1, 5, "UTF-8")));
				send(out, "0000".getBytes("UTF-8"));
			}
		} finally {
			fos.close();
		}
		if (frame == null) {
			throw new IOException("upload of " + name + " broken off");
		}
		batches.replace(id, "2");
		send(out, "0000".getBytes("UTF-8"));
	}

	private void download(DataInputStream in, OutputStream out, String name, String id) throws IOException {
		File file = new File(root, name);
		if (!file.isFile()) {
			send(out, reply("100201", 7, 60, "remote file not found: " + name, 7, ""));
			return;
		}
		send(out, reply("000000", 7, 60, "ready to send", 7, ""));
		InputStream fis = new FileInputStream(file);
		try {
			byte[] buf = new byte[CHUNK];
			int n;
			while ((n = fis.read(buf)) > 0) {
				byte[] frame = new byte[6 + n];
				System.arraycopy(String.format("0%05d", n).getBytes("UTF-8"), 0, frame, 0, 6);
				System.arraycopy(buf, 0, frame, 6, n);
				send(out, frame);
				readFrame(in); // the client's 0000
			}
		} finally {
			fis.close();
		}
		batches.replace(id, "2");
		send(out, "1".getBytes("UTF-8"));
		readFrame(in);
	}

	private void seek(OutputStream out, File dir, String pattern) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			send(out, reply("1004", 4, 60, "folder not found", 64, ""));
			return;
		}
		Arrays.sort(files);
		Pattern regex = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
		StringBuilder list = new StringBuilder();
		for (File f : files) {
			if (f.isFile() && regex.matcher(f.getName()).matches()) {
				list.append(f.getName()).append('\n');
			}
		}
		send(out, reply("0000", 4, 60, "seek ok", 64, list.toString()));
	}

	/**
	 * A zero-filled reply: the code at 0, at most msgMax bytes of msg at msgAt, and rest at
	 * restAt, which is also the shortest length.
	 */
	private static byte[] reply(String code, int msgAt, int msgMax, String msg, int restAt, String rest)
			throws IOException {
		byte[] m = msg.getBytes("UTF-8");
		byte[] r = rest.getBytes("UTF-8");
		int msgLen = Math.min(m.length, msgMax);
		byte[] buf = new byte[Math.max(msgAt + msgLen, restAt + r.length)];
		System.arraycopy(code.getBytes("UTF-8"), 0, buf, 0, code.length());
		System.arraycopy(m, 0, buf, msgAt, msgLen);
		System.arraycopy(r, 0, buf, restAt, r.length);
		return buf;
	}

	/** Writes the 8-digit length and the body in one write. */
	private static void send(OutputStream out, byte[] body) throws IOException {
		byte[] msg = new byte[8 + body.length];
		System.arraycopy(String.format("%08d", body.length).getBytes("UTF-8"), 0, msg, 0, 8);
		System.arraycopy(body, 0, msg, 8, body.length);
		out.write(msg);
		out.flush();
	}

	/** One whole message, or null when the peer has closed. */
	private static byte[] readFrame(DataInputStream in) throws IOException {
		byte[] head = new byte[8];
		int first = in.read();
		if (first < 0) {
			return null;
		}
		head[0] = (byte) first;
		in.readFully(head, 1, 7);
		byte[] body = new byte[Integer.parseInt(new String(head, "UTF-8"))];
		in.readFully(body);
		return body;
	}

	private static String field(byte[] buf, int from, int to) throws IOException {
		return new String(buf, from, Math.max(0, Math.min(to, buf.length) - from), "UTF-8").trim();
	}
}
