package com.galtarel.ec.mapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import com.galtarel.ec.utility.MeCError;

/**
 * Calls one program of the MI API server with a fixed-width record. Each call opens one TCP
 * connection, writes the program, the user and the record as DataOutput UTF strings, reads the
 * reply as one UTF string and closes the connection.
 */
public class APICaller {

	private String host;
	private int port;
	private String user;
	private String program;
	private StringBuilder record = new StringBuilder();

	public APICaller(String host, int port, String user, String program) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.program = program;
	}

	public String getProgram() {
		return program;
	}

	public void clearRecord() {
		record.setLength(0);
	}

	/**
	 * Puts value at start, cut or padded with blanks to length; null writes blanks.
	 */
	public void setRecord(int start, int length, String value) {
		while (record.length() < start + length) {
			record.append(' ');
		}
		String v = (value == null ? "" : value);
		for (int i = 0; i < length; i++) {
			record.setCharAt(start + i, i < v.length() ? v.charAt(i) : ' ');
		}
	}

	/**
	 * Sends the record to the MI API server and returns its reply.
	 */
	public String callMI() {
		try (Socket socket = new Socket(host, port)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeUTF(program);
			out.writeUTF(user == null ? "" : user);
			out.writeUTF(record.toString());
			out.flush();
			return new DataInputStream(socket.getInputStream()).readUTF();
		} catch (IOException e) {
			throw new MeCError("Call of " + program + " at " + host + ":" + port + " failed", e);
		}
	}
}
