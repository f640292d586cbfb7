/*
 * Runs one real-time seek through TransferServer against the configured server and prints the
 * result code, message and data. It falls back to built-in host and port values when a key is
 * missing or empty.
 */
package git.eftp;

import git.eftp.vo.TransResVO;

public class TestClient {
	 public static void main(String[] args) throws Exception {
		 FtpConfig ftpConfig = new FtpConfig();
		 TransferServer server = new TransferServer(ftpConfig.getDefaultValue("SEVR_IP", "203.0.113.10"),
				 Integer.parseInt(ftpConfig.getDefaultValue("SEVR_PORT", "9002")));
		 // Arguments in order: tranType, ruleType, client file, server file, appCode, nodeCode,
		 // empty cliId.
		 TransResVO resVo = server.fileTransForm("trans", "seek",".", "*", "2001", "01", "");
		 String retCode= resVo.getRetCode();
		 String retMsg = resVo.getRetMsg();
		
		 System.out.println("retCode:" + retCode);
		 System.out.println("retMsg:" + retMsg);
		 System.out.println("retData:" + resVo.getData());
	 }
}
