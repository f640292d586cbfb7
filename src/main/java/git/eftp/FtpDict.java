/*
 * Holds shared static settings: pool size, an eight-byte message header length, and buffer sizes,
 * the largest twice the data buffer.
 */
package git.eftp;

public class FtpDict {
	
	public static int POOL_SIZE = 4; // 线程池大小
	
	/**
	 * 消息头长度：8个字节
	 */
	public static int msgHeadLen = 8;
	
	/** 
	 * 默认值：5
	 */
	public static int fileDataSize   = 5;
	
	/** 
	 * 每个缓存区域的大小
	 */
	public static int fileDataBufSize   = 42960;
	
	/** 
	 * 每个缓存区域的大小
	 * 默认值：fileDataBufSize * 2
	 */
	public static int maxBufSize   = fileDataBufSize * 2;
	
	
}
