/*
 * Runs one file transfer on a connection of its own. run reads SEVR_IP and SEVR_PORT from
 * FtpConfig, opens a socket there, and passes it with the stored arguments to
 * TransferUtil.fileTransForm. TransferServer calls run directly on its own thread. A missing or
 * non-numeric SEVR_PORT throws NumberFormatException.
 */
package git.eftp;

import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Handler implements Runnable {
	private static final Log logger = LogFactory.getLog(Handler.class);
	/**
	 * Overwritten by the socket that run opens, so the socket passed to the constructor is not the
	 * one used for the transfer.
	 */
	private Socket clientSocket;
	private String ruleType;
	private String sClientFileName;
	private String sSrvFileName;
	private String appCode;
	private String nodeCode;
	private String cliId;

	public Handler(Socket clientSocket, String ruleType,
			String sClientFileName, String sSrvFileName, String appCode,
			String nodeCode, String cliId) {
		this.clientSocket = clientSocket;
		this.ruleType = ruleType;
		this.sClientFileName = sClientFileName;
		this.sSrvFileName = sSrvFileName;
		this.appCode = appCode;
		this.nodeCode = nodeCode;
		this.cliId = cliId;
	}

	public void run() {
		FtpConfig ftpConfig = new FtpConfig();
		String serverIp = ftpConfig.getConfigValue("SEVR_IP");
		int serverPort = ftpConfig.getIntValue("SEVR_PORT");
		// createConnection returns true or throws, so a failed connect reaches the caller as its
		// RuntimeException.
		if (!createConnection(serverIp, serverPort)) {
			logger.error("connect fail [" + serverIp + "][" + serverPort + "]!");
			throw new RuntimeException("connect fail [" + serverIp + "]["
					+ serverPort + "]!");
		}
		TransferUtil transferUtil = new TransferUtil(clientSocket);
		transferUtil.fileTransForm(ruleType, sClientFileName, sSrvFileName,
				appCode, nodeCode, cliId);
	}

	private boolean createConnection(String serverIP, int serverPort) {
		try {
			clientSocket = new Socket(serverIP, serverPort);
			logger.info("connect success [" + serverIP + "][" + serverPort + "]!");
			return true;
		} catch (Exception e) {
			logger.error("connect fail [" + serverIP + "][" + serverPort
					+ "]!");
			throw new RuntimeException(e.getMessage());
		}
	}
}
