/*
 * Runs the client side of a length-prefixed file transfer exchange over one TCP socket: chunked
 * upload and download, remote file queries, batch number requests and batch status checks. Each
 * request is a fixed-offset byte record starting with a four-byte command code, which tcpSendq
 * sends behind an eight-digit decimal length. Each reply header is parsed and bounded by
 * checkMsgLen before the body is read. Download, seek and findok close the socket's streams, which
 * closes the socket, so they must be the last call on an instance; upload, applyFileBatchId and
 * queryFileTransStatus leave it open.
 */
package git.eftp;

import git.eftp.vo.TransResVO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransferUtil {
	private static final Log logger = LogFactory.getLog(TransferUtil.class);
	/**
	 * The single connection that every request and reply in this class uses; the constructor sets
	 * it and no method replaces it.
	 */
	private Socket clientSocket = null;
	
	public TransferUtil(Socket socket) {
		this.clientSocket = socket;
	}
	
	/**
	 * Picks the exchange from ruleType: "up", "down", "seek" or "findok". Any other value returns
	 * an empty TransResVO, and a null ruleType throws. For seek and findok, the two file-name
	 * arguments become the remote directory and the remote file name, and iHostNo and iNodeNo fill
	 * the app and node fields.
	 */
	public TransResVO fileTransForm(String ruleType, String sClientFileName, String sSrvFileName, String iHostNo, String iNodeNo, String cliId) {
		TransResVO resVo = new TransResVO();
		if (ruleType.equals("up")) {
			resVo = fileUpInForm(sClientFileName, sSrvFileName, iHostNo, iNodeNo, cliId);
		} else if (ruleType.equals("down")) {
			resVo = fileDownInForm(sClientFileName, sSrvFileName, iHostNo, iNodeNo, cliId);
		} else if (ruleType.equals("seek")) {
			resVo = queryRemoteFileBySeek(sClientFileName, sSrvFileName, iHostNo, iNodeNo);
			System.out.println("print seek file list =====");
			logger.info(resVo.getData());
		} else if (ruleType.equals("findok")) {
			resVo = queryRemoteFileByFindok(sClientFileName, sSrvFileName, iHostNo, iNodeNo);
		}
		return resVo;
	}
	
	/**
	 * Sends command 1005 and returns the reply's code together with either its error text or its
	 * info text.
	 */
	public TransResVO queryRemoteFileByFindok(String remoteDirName, String remoteFileName, 
    		String appCode, String nodeCode) {
    	DataInputStream dis = null;
    	DataOutputStream out = null;
    	DataOutputStream dos = null;
    	TransResVO resVo = new TransResVO();
    	byte[] sendBuf = new byte[548];
    	byte[] headBuf = new byte[FtpDict.msgHeadLen];
    	byte[] readBuf = new byte[FtpDict.maxBufSize];
    	byte[] reCodeBuf = null;
		byte[] reTmpBuf = null;
		byte[] reInfoBuf = null;
		int iRet = 0;
    	int msgLen = 0;
    	try {
    		dis = new DataInputStream(new BufferedInputStream(clientSocket.getInputStream()));
    		out = new DataOutputStream(clientSocket.getOutputStream());
    		
    		// Record layout: command at 0, appCode at 4, nodeCode at 20, directory at 36 and file
    		// name at 292. Unused bytes stay zero, and the 548-byte total is 292 plus 256.
    		System.arraycopy("1005".getBytes(), 0, sendBuf, 0, 4);
			System.arraycopy(appCode.getBytes(), 0, sendBuf, 4, appCode.length());
			System.arraycopy(nodeCode.getBytes(), 0, sendBuf, 20, nodeCode.length());
			System.arraycopy(remoteDirName.getBytes(), 0, sendBuf, 36, remoteDirName.getBytes().length);
			System.arraycopy(remoteFileName.getBytes(), 0, sendBuf, 292, remoteFileName.getBytes().length);
			
			iRet = tcpSendq(out, sendBuf, sendBuf.length);
			if (iRet < 0) {
				resVo.setRetCode("1004");
				resVo.setRetMsg("iRet response fail [" +iRet+"]");
				return resVo;
			}
			
			dis.readFully(headBuf, 0, FtpDict.msgHeadLen);
			// The reply must hold at least the 196 bytes before the info field and at most 64 info
			// bytes. For example, a header of 200 leaves 4 info bytes.
			msgLen = checkMsgLen(new String(headBuf, "UTF-8"), 196, Math.min(readBuf.length, 196 + 64));
			dis.readFully(readBuf, 0, msgLen);
			
			reCodeBuf = new byte[6];
			reTmpBuf = new byte[128];
			reInfoBuf = new byte[64];
			
			// Code is read from bytes 0 to 5, error text from bytes 7 to 134 and info from byte
			// 196 to msgLen. The lower bound of 196 keeps msgLen-196 from going negative.
			System.arraycopy(readBuf, 0, reCodeBuf, 0, 6);
			System.arraycopy(readBuf, 7, reTmpBuf, 0, 128);
			System.arraycopy(readBuf, 196, reInfoBuf, 0, msgLen-196);
			
			// A first byte other than '0' marks an error reply.
			if (readBuf[0] != '0') {
				resVo.setRetCode(new String(reCodeBuf, "UTF-8").trim());
				resVo.setRetMsg(new String(reTmpBuf, "UTF-8").trim());
				return resVo;
			}
			
			resVo.setRetCode(new String(reCodeBuf, "UTF-8").trim());
			resVo.setRetMsg(new String(reInfoBuf, "UTF-8").trim());
    	} catch (IOException e) {
    		e.printStackTrace();
    		resVo.setRetCode("9999");
    		resVo.setRetMsg(e.getMessage());
    	} finally {
    		// Closing a stream taken from a Socket closes the socket too, so this instance cannot
    		// send another request afterwards.
    		try {
				if (dis != null)
					dis.close();
				if (out != null)
					out.close();
				if (dos != null)
					dos.close();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return resVo;
    }
	
	/**
	 * Sends command 1004, then takes the 4-byte code, the 60-byte message and everything from byte
	 * 64 onward as the data text.
	 */
	public TransResVO queryRemoteFileBySeek(String remoteDirName, String remoteFileName, 
    		String appCode, String nodeCode) {
    	DataInputStream dis = null;
    	DataOutputStream out = null;
    	DataOutputStream dos = null;
    	TransResVO resVo = new TransResVO();
    	// This default is what comes back on an IOException or when the reply's first byte is not
    	// '0', because neither path overwrites it.
    	resVo.setRetCode("9999");
    	resVo.setRetMsg("seek query fail, not kown error");
    	byte[] sendBuf = new byte[548];
    	byte[] headBuf = new byte[FtpDict.msgHeadLen];
    	byte[] readBuf = new byte[FtpDict.maxBufSize];
		byte[] reCodeBuf = null;
		byte[] reInfoBuf = null;
		byte[] dataBuf = null;
		int iRet = 0;
    	int msgLen = 0;
    	try {
    		dis = new DataInputStream(new BufferedInputStream(clientSocket.getInputStream()));
    		out = new DataOutputStream(clientSocket.getOutputStream());
    		
    		System.arraycopy("1004".getBytes("UTF-8"), 0, sendBuf, 0, 4);
			System.arraycopy(appCode.getBytes("UTF-8"), 0, sendBuf, 4, appCode.length());
			System.arraycopy(nodeCode.getBytes("UTF-8"), 0, sendBuf, 20, nodeCode.length());
			System.arraycopy(remoteDirName.getBytes("UTF-8"), 0, sendBuf, 36, remoteDirName.getBytes("UTF-8").length);
			System.arraycopy(remoteFileName.getBytes("UTF-8"), 0, sendBuf, 292, remoteFileName.getBytes("UTF-8").length);
			
			iRet = tcpSendq(out, sendBuf, sendBuf.length);
			if (iRet < 0) {
				resVo.setRetCode("1004");
				resVo.setRetMsg("iRet response fail [" +iRet+"]");
				return resVo;
			}
			
			dis.readFully(headBuf, 0, FtpDict.msgHeadLen);
			// The minimum of 64 covers the code and message fields, so dataBuf's length msgLen-64
			// is zero or more.
			msgLen = checkMsgLen(new String(headBuf, "UTF-8"), 64, readBuf.length);
			dis.readFully(readBuf, 0, msgLen);
			
			reCodeBuf = new byte[4];
			reInfoBuf = new byte[60];
			dataBuf = new byte[msgLen-64];
			
			System.arraycopy(readBuf, 0, reCodeBuf, 0, 4);
			System.arraycopy(readBuf, 4, reInfoBuf, 0, 60);
			System.arraycopy(readBuf, 64, dataBuf, 0, dataBuf.length);
			
			if (readBuf[0] != '0') {
				return resVo;
			}
			
			resVo.setRetCode(new String(reCodeBuf, "UTF-8").trim());
			resVo.setRetMsg(new String(reInfoBuf, "UTF-8").trim());
			resVo.setData(new String(dataBuf, "UTF-8").trim());
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    		try {
				if (dis != null)
					dis.close();
				if (out != null)
					out.close();
				if (dos != null)
					dos.close();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return resVo;
    }
	
	/**
	 * Sends command 1000 with tranType at offset 36 and returns the server's code and message plus
	 * the batch number the server assigns. Any exception produces code "9". Only the unused fis is
	 * closed, so the socket stays open for later calls.
	 */
	public TransResVO applyFileBatchId(String tranType, String appCode, String nodeCode) {
		TransResVO resVo = new TransResVO();
		resVo.setRetCode("9");
		resVo.setRetMsg("query fail, not kown error");
		int iRet = 0;
		int msgLen = 0;
		byte[] headBuf = new byte[FtpDict.msgHeadLen];
		byte[] readBuf = new byte[FtpDict.maxBufSize];
		byte[] sndBuf = new byte[FtpDict.maxBufSize];
		byte[] reCodeBuf = new byte[FtpDict.fileDataBufSize];
		byte[] reMsgBuf = new byte[FtpDict.fileDataBufSize];
		byte[] reCliIdBuf = new byte[FtpDict.fileDataBufSize];

		DataInputStream fis = null;
		DataInputStream dis = null;
		DataOutputStream out = null;
		try {
			dis = new DataInputStream(clientSocket.getInputStream());
			out = new DataOutputStream(clientSocket.getOutputStream());

			System.arraycopy("1000".getBytes("UTF-8"), 0, sndBuf, 0, 4);
			System.arraycopy(appCode.getBytes("UTF-8"), 0, sndBuf, 4, appCode.length());
			System.arraycopy(nodeCode.getBytes("UTF-8"), 0, sndBuf, 20, nodeCode.length());
			System.arraycopy(tranType.getBytes("UTF-8"), 0, sndBuf, 36, tranType.getBytes("UTF-8").length);

			// Only the used prefix is sent: 36 fixed bytes plus tranType. For example, a tranType
			// of "up" sends 38 bytes.
			iRet = tcpSendq(out, sndBuf, 36+tranType.length());
			if (iRet < 0) {
				resVo.setRetCode("9");
				resVo.setRetMsg("iRet query fail [" + iRet + "]");
				logger.error("iRet query fail [" + iRet + "]");
				return resVo;
			}

			// 接收服务端返回的状态信息
			dis.readFully(headBuf, 0, FtpDict.msgHeadLen);
			// The batch id is copied from offset 194 for msgLen-192 bytes, so the copy ends at
			// msgLen+2. The cap of readBuf.length-2 keeps that end inside readBuf, and
			// 192+reCliIdBuf.length keeps the copy inside reCliIdBuf.
			msgLen = checkMsgLen(new String(headBuf, "UTF-8"), 192, Math.min(readBuf.length - 2, 192 + reCliIdBuf.length));
			dis.readFully(readBuf, 0, msgLen);

			System.arraycopy(readBuf, 0, reCodeBuf, 0, 4);
			System.arraycopy(readBuf, 4, reMsgBuf, 0, 192);
			System.arraycopy(readBuf, 194, reCliIdBuf, 0, msgLen - 192);
			resVo.setRetCode(new String(reCodeBuf, "UTF-8").trim());
			resVo.setRetMsg(new String(reMsgBuf, "UTF-8").trim());
			resVo.setRetCliId(new String(reCliIdBuf, "UTF-8").trim());
		} catch (Exception e) {
			e.printStackTrace();
			resVo.setRetCode("9");
			return resVo;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resVo;
	}
	
	/**
	 * Sends command 1003 with the batch number and reads back a status value. The socket is left
	 * open.
	 */
	public TransResVO queryFileTransStatus(String cliId) {
		TransResVO resVo = new TransResVO();
		resVo.setRetCode("9");
		resVo.setRetMsg("");
		int iRet = 0;
		int msgLen = 0;
		byte[] headBuf = new byte[FtpDict.msgHeadLen];
		byte[] readBuf = new byte[FtpDict.maxBufSize];
		byte[] sndBuf = new byte[FtpDict.maxBufSize];
		DataInputStream fis = null;
		DataInputStream dis = null;
		DataOutputStream out = null;
		try {
			dis = new DataInputStream(clientSocket.getInputStream());
			out = new DataOutputStream(clientSocket.getOutputStream());

			System.arraycopy("1003".getBytes("UTF-8"), 0, sndBuf, 0, 4);
			System.arraycopy(cliId.getBytes("UTF-8"), 0, sndBuf, 4, cliId.getBytes("UTF-8").length);

			// The sent length counts cliId's characters, and the record is 4 command bytes
			// followed by the batch number.
			iRet = tcpSendq(out, sndBuf, 4+cliId.length());
			if (iRet < 0) {
				resVo.setRetCode("9");
				resVo.setRetMsg("iRet query fail [" + iRet + "]");
				return resVo;
			}

			// 接收服务端返回的状态信息
			dis.readFully(headBuf, 0, FtpDict.msgHeadLen);
			// Bytes 7 to 66 hold the message and the status starts at byte 67, so at least 67
			// bytes are required. The status field is capped at fileDataBufSize bytes.
			msgLen = checkMsgLen(new String(headBuf, "UTF-8"), 67, Math.min(readBuf.length, 67 + FtpDict.fileDataBufSize));
			dis.readFully(readBuf, 0, msgLen);

			byte[] status = new byte[FtpDict.fileDataBufSize];
			byte[] reMsg = new byte[FtpDict.fileDataBufSize];
			System.arraycopy(readBuf, 67, status, 0, msgLen - 67);
			System.arraycopy(readBuf, 7, reMsg, 0, 60);
			
			String retCode = new String(status, "UTF-8").trim();
			// Only status "2" passes the server's message through; any other status gets a fixed
			// failure text. In both cases the status text itself becomes the returned code.
			if (!"2".equals(retCode)) {
				resVo.setRetMsg("up file fail, db operate fail [1403]");
			} else {
				resVo.setRetMsg(new String(reMsg).trim());
			}
			resVo.setRetCode(retCode);
		} catch (Exception e) {
			e.printStackTrace();
			resVo.setRetCode("9");
			return resVo;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resVo;
	}
	
	
	/**
	 * 入参
	 * @param localFileName 本地目录文件路径
	 * @param remoteFileName 远程目录文件路径
	 * @param appCode 业务系统标识
	 * @param nodeCode 节点标识
	 * @param cliId 批量号
	 */
	private TransResVO fileUpInForm(String localFileName, String remoteFileName, String appCode, String nodeCode, String cliId) {
		// Upload steps: send command 1001, require a reply whose first byte is '0', stream the
		// file in chunks that each need a "0000" acknowledgement, then send a one-byte '1' end
		// marker that also needs "0000". Any exception gives code 1001. Only the local file is
		// closed, so the socket stays open.
		logger.info("up file name = " + localFileName);
		TransResVO resVo = new TransResVO();
		resVo.setRetCode("9999");
		resVo.setRetMsg("up file fail, not kown error");
		int iRet = 0;
		int iRead = 0; // 读取本地文件长度

		int msgLen = 0;
		byte[] headBuf = new byte[FtpDict.msgHeadLen];
		byte[] readBuf = new byte[FtpDict.maxBufSize];
		byte[] retCodeBuf = new byte[4];
		
		byte[] sizeBuf = new byte[FtpDict.fileDataSize];
		byte[] fileBuf = new byte[FtpDict.fileDataBufSize];
		byte[] sndBuf = new byte[FtpDict.maxBufSize];
		byte[] reCodeBuf = new byte[FtpDict.fileDataBufSize];
		byte[] reMsgBuf = new byte[FtpDict.fileDataBufSize];
		String retCode = "";

		DataInputStream fis = null;
		DataInputStream dis = null;
		DataOutputStream out = null;

		try {
			fis = new DataInputStream(new BufferedInputStream(new FileInputStream(localFileName)));
			dis = new DataInputStream(clientSocket.getInputStream());
			out = new DataOutputStream(clientSocket.getOutputStream());
			if (fis == null) {
				resVo.setRetCode("1001");
				resVo.setRetMsg("open file fail " + localFileName);
				return resVo;
			}

			// 传输报文格式：4位命令码+16位业务系统标识+16位节点标识+256位远程文件名+批量号
			// 开始上传，上送参数并接收服务端返回信息状态
			System.arraycopy("1001".getBytes("UTF-8"), 0, sndBuf, 0, 4);
			// Same layout as the other requests, except that the batch number sits at 292 where
			// the seek and findok records carry a file name.
			System.arraycopy(appCode.getBytes("UTF-8"), 0, sndBuf, 4, appCode.getBytes("UTF-8").length);
			System.arraycopy(nodeCode.getBytes("UTF-8"), 0, sndBuf, 20, nodeCode.getBytes("UTF-8").length);
			System.arraycopy(remoteFileName.getBytes("UTF-8"), 0, sndBuf, 36, remoteFileName.getBytes("UTF-8").length);
			System.arraycopy(cliId.getBytes("UTF-8"), 0, sndBuf, 292, cliId.getBytes("UTF-8").length);
			
			iRet = tcpSendq(out, sndBuf, 292+cliId.length());
			if (iRet < 0) {
				resVo.setRetCode("1001");
				resVo.setRetMsg("iRet response fail [" + iRet + "]");
				logger.error("iRet response fail [" + iRet + "]");
				return resVo;
			}

			// 接收服务端返回的状态信息
			dis.readFully(headBuf, 0, FtpDict.msgHeadLen);
			// The message is copied from byte 7 for msgLen-6 bytes, which ends at msgLen+1;
			// capping msgLen at readBuf.length-1 keeps that copy inside readBuf.
			msgLen = checkMsgLen(new String(headBuf, "UTF-8"), 6, Math.min(readBuf.length - 1, 6 + reMsgBuf.length));
			dis.readFully(readBuf, 0, msgLen);

			System.arraycopy(readBuf, 0, reCodeBuf, 0, 6);
			System.arraycopy(readBuf, 7, reMsgBuf, 0, msgLen - 6);
			// A first byte other than '0' means the server refused the upload.
			if (readBuf[0] != '0') {
				// 返回错误状态码和错误信息
				resVo.setRetCode(new String(reCodeBuf, "UTF-8").trim());
				resVo.setRetMsg(new String(reMsgBuf, "UTF-8").trim());
				logger.error("iRet response fail [" + iRet + "]");
				return resVo;
			}

			int iFlag = 0;
			// The loop leaves only by a break. iFlag -1 means the file was fully read, and -2
			// means a chunk send or its acknowledgement failed.
			while (true) {
				Arrays.fill(readBuf, (byte) 0);
				Arrays.fill(headBuf, (byte) 0);
				Arrays.fill(sizeBuf, (byte) 0);
				Arrays.fill(fileBuf, (byte) 0);
				Arrays.fill(sndBuf, (byte) 0);

				// 读取本地数据，循环发送给服务端
				iRead = fis.read(fileBuf);
				// read returns -1 at end of file. An empty file therefore sends no chunks, only
				// the end marker.
				if (iRead < 0) {
					iFlag = -1;
					break;
				}

				// A chunk frame is the flag '0', then the byte count as zero-padded decimal, then
				// the data. For example, a 1024-byte read gives "01024". read may return fewer
				// bytes than fileBuf holds, and the size field carries the actual count.
				sizeBuf = String.format("%05d", iRead).getBytes();
				System.arraycopy("0".getBytes("UTF-8"), 0, sndBuf, 0, 1); // 标志位，默认为0
				System.arraycopy(sizeBuf, 0, sndBuf, 1, FtpDict.fileDataSize); // 文件大小
				System.arraycopy(fileBuf, 0, sndBuf, 1+FtpDict.fileDataSize, iRead);
				
				iRet = tcpSendq(out, sndBuf, iRead+1+FtpDict.fileDataSize);
				if (iRet < 0) {
					logger.error("up data fail");
					iFlag = -2;
					break;
				}

				// 接收服务端返回的状态信息
				dis.readFully(headBuf, 0, FtpDict.msgHeadLen);
				// The acknowledgement body may be empty, but the first 4 bytes of readBuf (zeroed
				// at the top of the loop) are still compared with "0000".
				msgLen = checkMsgLen(new String(headBuf, "UTF-8"), 0, readBuf.length);
				dis.readFully(readBuf, 0, msgLen);

				System.arraycopy(readBuf, 0, retCodeBuf, 0, 4);
				retCode = new String(retCodeBuf, "UTF-8").trim();
				if (!retCode.equals("0000")) {
					iFlag = -2;
					break;
				}
			}

			// A loop that ended at end of file sends the single byte '1' to tell the server that
			// no more data follows.
			if (iFlag == 0 || iFlag == -1) {
				Arrays.fill(readBuf, (byte) 0);
				Arrays.fill(headBuf, (byte) 0);
				Arrays.fill(sndBuf, (byte) 0);

				System.arraycopy("1".getBytes(), 0, sndBuf, 0, 1);
				
				iRet = tcpSendq(out, sndBuf, 1);
				if (iRet < 0) {
					resVo.setRetCode("1001");
					resVo.setRetMsg("up data fail " + localFileName);
					return resVo;
				}

				// 接收服务端返回的状态信息
				dis.readFully(headBuf, 0, FtpDict.msgHeadLen);
				msgLen = checkMsgLen(new String(headBuf, "UTF-8"), 0, readBuf.length);
				dis.readFully(readBuf, 0, msgLen);

				System.arraycopy(readBuf, 0, retCodeBuf, 0, 4);
				// This code is not trimmed, so the first 4 reply bytes must be exactly "0000".
				retCode = new String(retCodeBuf);
				if (!retCode.equals("0000")) {
					resVo.setRetCode("1001");
					resVo.setRetMsg("accept file fail " + localFileName);
					return resVo;
				}
			} else {
				// iFlag -2: a chunk was not sent or the server did not answer it with 0000.
				resVo.setRetCode("1001");
				resVo.setRetMsg("up data fail " + localFileName);
				return resVo;
			}
			resVo.setRetCode("0000");
			resVo.setRetMsg("up success");
			return resVo;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("up file fail, fileName = " + localFileName + "!");
			resVo.setRetCode("1001");
			resVo.setRetMsg("up file fail, fileName = " + localFileName + "!");
			return resVo;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 下载入参：4位命令码+16位业务系统标识+16位节点标识+256位远程文件名+批量号
	 * @param localFileName 本地目录文件路径
	 * @param remoteFileName 远程目录文件路径
	 * @param appCode 业务系统标识
	 * @param nodeCode 节点标识
	 * @param cliId 批量号
	 */
	private TransResVO fileDownInForm(String localFileName, String remoteFileName, String appCode, String nodeCode, String cliId) {
		// Download steps: send command 1002, require a reply starting with '0', create the local
		// parent directories, then write each data frame to the local file and acknowledge it
		// until a frame whose flag byte is '1' arrives. Failures keep the 9999 default, and the
		// socket is closed at the end.
		DataInputStream dis = null;
		DataOutputStream out = null;
		DataOutputStream dos = null;
		TransResVO resVo = new TransResVO();
		resVo.setRetCode("9999");
		resVo.setRetMsg("down fail, not kown error");
		int iRet = 0;
		int msgLen = 0;
		byte[] headBuf = new byte[FtpDict.msgHeadLen];
		byte[] readBuf = new byte[FtpDict.maxBufSize];

		byte[] fileBuf = new byte[FtpDict.fileDataBufSize + 1 + FtpDict.fileDataSize];
		byte[] sndBuf = new byte[FtpDict.maxBufSize];
		byte[] reCodeBuf = new byte[FtpDict.fileDataBufSize];
		byte[] reMsgBuf = new byte[FtpDict.fileDataBufSize];
		
		try {
			logger.info("down file name = " + remoteFileName);
			dis = new DataInputStream(new BufferedInputStream(clientSocket.getInputStream()));
			out = new DataOutputStream(clientSocket.getOutputStream());

			// 传输报文格式：4位命令码+16位业务系统标识+16位节点标识+256位远程文件名+批量号
			// 开始下载，上送参数并接收服务端返回信息状态
			System.arraycopy("1002".getBytes("UTF-8"), 0, sndBuf, 0, 4);
			System.arraycopy(appCode.getBytes("UTF-8"), 0, sndBuf, 4, appCode.length());
			System.arraycopy(nodeCode.getBytes("UTF-8"), 0, sndBuf, 20, nodeCode.length());
			System.arraycopy(remoteFileName.getBytes("UTF-8"), 0, sndBuf, 36, remoteFileName.getBytes("UTF-8").length);
			System.arraycopy(cliId.getBytes("UTF-8"), 0, sndBuf, 292, cliId.getBytes("UTF-8").length);
			
			// The record is built the same way as the upload request: command 1002, app and node
			// fields, the remote name at 36 and the batch number at 292.
			iRet = tcpSendq(out, sndBuf, 292+cliId.length());
			if (iRet < 0) {
				resVo.setRetCode("1002");
				resVo.setRetMsg("iRet response fail [" + iRet + "]");
				logger.error("iRet response fail [" + iRet + "]");
				return resVo;
			}

			// 接收服务端返回的状态信息
			dis.readFully(headBuf, 0, FtpDict.msgHeadLen);
			// This check mirrors the upload reply: a code in bytes 0 to 5 and a message from byte
			// 7, with the upper bound keeping the copy to msgLen+1 inside readBuf.
			msgLen = checkMsgLen(new String(headBuf, "UTF-8"), 6, Math.min(readBuf.length - 1, 6 + reMsgBuf.length));
			dis.readFully(readBuf, 0, msgLen);
			
			System.arraycopy(readBuf, 0, reCodeBuf, 0, 6);
			System.arraycopy(readBuf, 7, reMsgBuf, 0, msgLen - 6);
			if (readBuf[0] != '0') {
				// 返回错误状态码和错误信息
				resVo.setRetCode(new String(reCodeBuf, "UTF-8").trim());
				resVo.setRetMsg(new String(reMsgBuf, "UTF-8").trim());
				logger.error("iRet server not ready [" + iRet + "]");
				return resVo;
			}
			
			// getParentFile is null for a bare file name, and in that case the file is written to
			// the working directory.
			File localFile = new File(localFileName);
			File localDir = localFile.getParentFile();
			if (localDir != null && !localDir.exists()) {
				localDir.mkdirs();
			}

			// Opening the output truncates any existing local file, and this happens only after
			// the server has accepted the request.
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(localFileName)));
			while (true) {
				Arrays.fill(headBuf, (byte) 0);
				Arrays.fill(fileBuf, (byte) 0);

				// 读取服务端发送来的数据
				dis.readFully(headBuf, 0, headBuf.length);
				// A frame must hold at least its flag byte and may not exceed fileBuf, which fits
				// one flag, the size field and a full data block.
				msgLen = checkMsgLen(new String(headBuf), 1, fileBuf.length);
				int begPos = 0;
				int bufSize = 0;
				// Reads until msgLen bytes have arrived. Once begPos equals msgLen the requested
				// length is 0, read returns 0 and the loop ends; it also ends early if the stream
				// reaches its end.
				while ((bufSize = dis.read(fileBuf, begPos, msgLen - begPos)) > 0) {
					begPos += bufSize;
				}

				// 判断是文件是否全部传完的标志 如果为1：结束当前文件传输
				if (fileBuf[0] == '1') {
					// The end frame is acknowledged like a data frame before success is reported.
					resTransCode(out, "0000", "");
					resVo.setRetCode("0000");
					resVo.setRetMsg("down success");
					break;
				} else {
					// The data length comes from the frame length minus the flag and size field;
					// the size digits themselves are not parsed.
					dos.write(fileBuf, 1 + FtpDict.fileDataSize, msgLen - 1 - FtpDict.fileDataSize);
					dos.flush();

					// A failed acknowledgement stops the transfer and leaves the 9999 default as
					// the result.
					iRet = resTransCode(out, "0000", "");
					if (iRet < 0) {
						break;
					}
				}
			}
			return resVo;
		} catch (Exception e) {
			e.printStackTrace();
			return resVo;
		} finally {
			try {
				if (dis != null)
					dis.close();
				if (out != null)
					out.close();
				if (dos != null)
					dos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 返回信息状态码
	 */
	private int resTransCode(DataOutputStream out, String retCode, String retMsg) {
		try {
			String sendMsg = retCode + retMsg;// 返回状态信息
			// Frames the reply as an eight-digit length followed by code and message. For example,
			// code "0000" with no message is sent as "000000040000".
			sendMsg = String.format("%08d", sendMsg.getBytes("UTF-8").length) + sendMsg; // 8位长度+状态信息
			out.write(sendMsg.getBytes());
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * 数据发送
	 */
	private int tcpSendq(DataOutputStream out, byte[] sendBuf, int len) {
		// Both writes are flushed. Only an exception gives -1; otherwise the result is 0, which is
		// why callers test for a negative value.
		try {
			// For example, a len of 548 is sent as "00000548".
			String headLenStr = String.format("%08d", len); // 8位数据长度
			out.write(headLenStr.getBytes("UTF-8"));
			out.flush();

			out.write(sendBuf, 0, len);
			out.flush();
			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * 解析报文长度并校验范围
	 */
	private static int checkMsgLen(String head, int min, int max) throws IOException {
		// Any header that is not a decimal integer becomes an IOException, which the callers'
		// catch blocks turn into a failure result.
		int len;
		try {
			len = Integer.parseInt(head);
		} catch (NumberFormatException e) {
			throw new IOException("invalid message length [" + head + "]");
		}
		// Each caller's min covers the fixed fields it copies and its max keeps readFully and
		// later copies inside their arrays. For example, in findok a header of 100 is below 196
		// and is rejected before any body bytes are read.
		if (len < min || len > max) {
			throw new IOException("invalid message length [" + len + "]");
		}
		return len;
	}

}
