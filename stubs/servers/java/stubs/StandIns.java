// Stand-ins: starts the back office, recording server and multiscreen control server stand-ins together.
package stubs;

import java.net.ServerSocket;

import stubs.edge.EdgeServer;
import stubs.mscs.MscsServer;
import stubs.rs.RsServer;

/**
 * Starts the three stand-in servers together on 127.0.0.1 and points the edge stand-in at the
 * other two: the back office (EdgeServer), the network DVR (RsServer) and the multiscreen control
 * server (MscsServer). The edge port is the setting edge.port (0 or unset: a free port).
 */
public class StandIns {
	public final EdgeServer edge;
	public final RsServer rs;
	public final MscsServer mscs;
	public final int edgePort;

	public StandIns() throws Exception {
		int port = Integer.getInteger("edge.port", 0);
		edgePort = port != 0 ? port : freePort();
		int rsPort = freePort();
		rs = new RsServer(rsPort);
		mscs = new MscsServer(0);
		edge = new EdgeServer(edgePort);
		edge.setRecordingsEndPoint("http://127.0.0.1:" + rsPort + "/rs/");
		rs.start();
		mscs.start();
		edge.setMultiScreenAddress("http://127.0.0.1:" + mscs.getPort() + "/mscs/");
		edge.start();
	}

	/** The address to type into the Login screen's server field. */
	public String edgeAddress() {
		return "http://127.0.0.1:" + edgePort;
	}

	public void stop() {
		edge.stop();
		rs.stop();
		mscs.stop();
	}

	private static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	public static void main(String[] args) throws Exception {
		System.out.println("edge stand-in at " + new StandIns().edgeAddress());
	}
}
