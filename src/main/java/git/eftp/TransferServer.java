/*
 * Connects once at construction, either to the SEVR_IP and SEVR_PORT from FtpConfig or to a given
 * host and port, and keeps that socket. Each public call wraps the socket in a new TransferUtil,
 * so all calls share one connection. In batch mode, fileTransForm first asks for a batch id, then
 * runs a Handler on the caller's thread, which opens a second connection from config. main is a
 * command-line front end over these calls.
 */
package git.eftp;

import git.eftp.vo.TransResVO;

import java.net.Socket;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransferServer {
	private static final Log logger = LogFactory.getLog(TransferServer.class);
	private Socket clientSocket = null;

	public TransferServer() throws Exception {
		try {
			FtpConfig ftpConfig = new FtpConfig();
			String serverIp = ftpConfig.getConfigValue("SEVR_IP");
			int serverPort = ftpConfig.getIntValue("SEVR_PORT");
			if (!createConnection(serverIp, serverPort)) {
				logger.error("connect fail [" + serverIp + "][" + serverPort + "]!");
				throw new RuntimeException("connect fail [" + serverIp + "][" + serverPort + "]!");
			}
		} catch (Exception e) {
			// Any failure, including a missing or non-numeric SEVR_PORT, is rethrown as a checked
			// Exception that carries only the message.
			throw new Exception(e.getMessage());
		}
	}

	public TransferServer(String serverIp, int serverPort) {
		if (!createConnection(serverIp, serverPort)) {
			logger.error("connect fail [" + serverIp + "][" + serverPort + "]!");
			throw new RuntimeException("connect fail [" + serverIp + "][" + serverPort + "]!");
		}
	}

	/**
	 * Returns true on success; on any connect failure it logs and throws a RuntimeException
	 * carrying the cause's message.
	 */
	private boolean createConnection(String serverIP, int serverPort) {
		try {
			clientSocket = new Socket(serverIP, serverPort);
			logger.info("connect success [" + serverIP + "][" + serverPort + "]!");
			return true;
		} catch (Exception e) {
			logger.error("connect fail [" + serverIP + "][" + serverPort + "]!");
			throw new RuntimeException(e.getMessage());
		}
	}

	public static void main(String[] args) throws Exception {

		// Connects before the arguments are checked, so the server is contacted even when only the
		// usage text is printed.
		TransferServer server = new TransferServer();
		String ruleType = "";
		String iHostNo = "";
		String iNodeNo = "";
		String sClientFileName = "";
		String sSrvFileName = "";
		// 不填 -t 时默认采用实时模式
		String tranType = "trans";
		String cliId = "";
		String argStr = "函数用法:\n"
				+ "\tEFTP_CLIENT -v[CLI_ID] -d[up/down] -h[iHostNo] -n[iNodeNo] -l[sClientFileName] -r[sSrvFileName] -t[trans/batch] \n"
				+ "\t参数描述          -v 待查询批次号(此参数只用于查询，有-v选项 其他选项失效)\n"
				+ "         -d up上传  down下载  seek查询目录下文件  findok查询目录下是否存在该文件的.OK文件 \n"
				+ "\t\t\t-h 目标系统编号\n"
				+ "         -n 目标节点编号\n"
				+ "\t\t\t-l 本地文件名(相对路径)\n"
				+ "\t\t\t-r 目标文件名(相对路径)\n"
				+ "\t\t\t-t 传输模式(trans:实时batch:准实时)不填默认采用实时模式\n";
		// No arguments, or a lone flag, cannot form a flag-value pair, so only the usage is
		// logged.
		if (args.length <= 1) {
			logger.error(argStr);
			return;
		}
		// Each flag takes the next argument as its value. A flag in last position has none, so it
		// is left out as if it were not given.
		for (int i = 0; i < args.length - 1; i++) {
			String arg = args[i];
			if (arg.equals("-d")) {
				ruleType = args[i + 1];
				if (!ruleType.equals("up") && !ruleType.equals("down")
						&& !ruleType.equals("seek") && !ruleType.equals("findok")) {
					logger.error(argStr);
					return;
				}
			}
			if (arg.equals("-h")) {
				iHostNo = args[i + 1];
			}
			if (arg.equals("-n")) {
				iNodeNo = args[i + 1];
			}
			if (arg.equals("-l")) {
				sClientFileName = args[i + 1];
			}
			if (arg.equals("-r")) {
				sSrvFileName = args[i + 1];
				// replaceAll takes a regex, but % is not special there, so data%.txt becomes
				// data*.txt.
				sSrvFileName = sSrvFileName.replaceAll("%", "*");
				logger.info("replaceAll % to * is, -r =  " + sSrvFileName);
			}
			if (arg.equals("-t")) {
				tranType = args[i + 1];
				if (!tranType.equals("trans") && !tranType.equals("batch")) {
					logger.error(argStr);
					return;
				}
			}

			if (arg.equals("-v")) {
				cliId = args[i + 1];
			}
		}
		TransResVO resVo = new TransResVO();
		// A non-blank -v turns the run into a status query and ignores every other flag. Blank or
		// whitespace-only values fall through to a transfer.
		if (StringUtils.isNotBlank(cliId)) {
			resVo = server.queryFileTransStatus(cliId);
		} else {
			// -h, -n and -r are required for a transfer, while -l and -d may stay empty.
			if (StringUtils.isBlank(iHostNo) || StringUtils.isBlank(iNodeNo)	|| StringUtils.isBlank(sSrvFileName)) {
				logger.error(argStr);
				return;
			}
			resVo = server.fileTransForm(tranType, ruleType, sClientFileName, sSrvFileName, iHostNo, iNodeNo, cliId);
		}
		logger.info("retCode = " + resVo.getRetCode());
	}

	private TransResVO applyFileBatchId(String tranType, String appCode,
			String nodeCode) {
		TransferUtil transferUtil = new TransferUtil(clientSocket);
		return transferUtil.applyFileBatchId(tranType, appCode, nodeCode);
	}

	public TransResVO fileTransForm(String tranType, String ruleType,
			String sClientFileName, String sSrvFileName, String appCode,
			String nodeCode, String cliId) {
		TransferUtil transferUtil = new TransferUtil(clientSocket);
		TransResVO resVo = new TransResVO();
		// Any tranType other than trans, such as batch, takes the batch path. A null tranType
		// throws NullPointerException.
		if (tranType.equals("trans")) {
			resVo = transferUtil.fileTransForm(ruleType, sClientFileName,
					sSrvFileName, appCode, nodeCode, "");
		} else {
			resVo = transferUtil.applyFileBatchId(ruleType, appCode, nodeCode);
			System.out.println("print batch of BatchId ====");
			logger.info("retCliId = " + resVo.getRetCliId());
			// run executes here synchronously, on a new socket from config, with the cliId just
			// returned. The caller gets back the batch-id result, not the Handler's.
			new Handler(clientSocket, ruleType, sClientFileName, sSrvFileName,
					appCode, nodeCode, resVo.getRetCliId()).run();
		}
		return resVo;
	}

	public TransResVO queryFileTransStatus(String cliId) {
		TransferUtil transferUtil = new TransferUtil(clientSocket);
		return transferUtil.queryFileTransStatus(cliId);
	}
}
