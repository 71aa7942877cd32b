/*
 * Stand-in for the MI API server, for development and tests. It does the work of the program
 * MNS260MI for the MBM identifiers named at its start, keeping each message's status, status
 * text and log in memory, and prints each change it makes.
 *
 * Start: java stubs/MIServer.java PORT MBMI...   (port 0 takes a free port; the first line
 * printed names the port.)
 *
 * Wire format, one TCP connection a call: the client writes the program, the user and the
 * record as DataOutput UTF strings; the server answers one UTF string and closes.
 * Records (fixed width): transaction at 0-15, MBMI at 15-51, then
 *   UpdMBMStatus: STAT at 51-53, MSGD at 53-131
 *   AddMBMLog:    DATA at 51-307
 * An answer is "OK" padded to 15 characters, then the date (yyyy-MM-dd) and the time (HHmmss)
 * of the change; a failure is "NOK" padded to 15 characters, then the reason.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MIServer {

	static class Message {
		String status = "";
		String text = "";
		List<String> log = new ArrayList<String>();
	}

	private static final Map<String, Message> messages = new HashMap<String, Message>();

	public static void main(String[] args) throws Exception {
		for (int i = 1; i < args.length; i++) {
			messages.put(args[i], new Message());
		}
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
			System.out.println("MI API server stand-in listening on port " + server.getLocalPort());
			while (true) {
				try (Socket socket = server.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					String program = in.readUTF();
					String user = in.readUTF();
					String reply = call(program, user, in.readUTF());
					new DataOutputStream(socket.getOutputStream()).writeUTF(reply);
				} catch (Exception e) {
					System.out.println("Call failed: " + e);
				}
			}
		}
	}

	static String field(String record, int start, int end) {
		return record.substring(Math.min(start, record.length()), Math.min(end, record.length())).trim();
	}

	static String pad(String s) {
		return String.format("%-15s", s);
	}

	static String call(String program, String user, String record) {
		String transaction = field(record, 0, 15);
		String mbmi = field(record, 15, 51);
		Message message = messages.get(mbmi);
		if (!program.equals("MNS260MI")) {
			return pad("NOK") + "Unknown program " + program;
		} else if (message == null) {
			return pad("NOK") + "MBM identifier " + mbmi + " does not exist";
		}
		LocalDateTime now = LocalDateTime.now();
		if (transaction.equals("UpdMBMStatus")) {
			message.status = field(record, 51, 53);
			message.text = field(record, 53, 131);
			System.out.println(user + " set status of " + mbmi + " to " + message.status + ": " + message.text);
		} else if (transaction.equals("AddMBMLog")) {
			message.log.add(field(record, 51, 307));
			System.out.println(user + " added log to " + mbmi + ": " + message.log.get(message.log.size() - 1));
		} else {
			return pad("NOK") + "Unknown transaction " + program + "/" + transaction;
		}
		return pad("OK") + now.format(DateTimeFormatter.ofPattern("yyyy-MM-ddHHmmss"));
	}
}
