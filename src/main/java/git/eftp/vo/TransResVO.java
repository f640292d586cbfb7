/*
 * Carries one transfer result as four strings (return code, message, data and batch id), each read
 * and replaced through a plain getter and setter.
 */
package git.eftp.vo;

/** 
 * 定义一个返回结果VO类，便于结果的传递
 */
public class TransResVO
{
	/**
	 * Each field starts as an empty string, so a getter returns "" rather than null until a setter
	 * stores another value.
	 */
	private String	retCode   = "";		// 返回码
	private String	retMsg    = "";		// 返回信息
	private String	data      = "";		// 返回数据
	private String	retCliId  = "";		// 批次号

	public String getRetCode()
    {
        return retCode;
    }

    public void setRetCode(String retCode)
    {
        this.retCode = retCode;
    }

    public String getRetMsg()
    {
        return retMsg;
    }

    public void setRetMsg(String retMsg)
    {
        this.retMsg = retMsg;
    }

    public String getData()
    {
        return data;
    }

    public void setData(String data)
    {
        this.data = data;
    }

    public String getRetCliId()
    {
        return retCliId;
    }

    public void setRetCliId(String retCliId)
    {
        this.retCliId = retCliId;
    }
}
