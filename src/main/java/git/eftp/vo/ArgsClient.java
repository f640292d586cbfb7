/*
 * Holds the string options for one client transfer: rule, peer host and node, local and remote
 * file names, transfer type and local identity. Each starts empty and is set and read through
 * plain accessors. checkArgs accepts only a rule of exactly "up" or "down", and toString joins
 * every field into one labelled line.
 */
package git.eftp.vo;

/** 
 * 定义一个参数VO类，便于参数的传递
 */
public class ArgsClient
{
    /**
     * Empty defaults mean getters return "" rather than null until a setter is given null.
     */
    private String  ruleType = "";      // 规则名
	private String	iHostNo   = "";		// 对端主机号
	private String	iNodeNo   = "";		// 对端节点号
	private String	sClientFileName   = "";	// 本地文件名
	private String	sSrvFileName  = "";	// 远端文件名
	private String	tranType   = "";	    // 传输类型
	private String	cliId   = "";		// 本地身份【空】
	
	public String getRuleType()
    {
        return ruleType;
    }

    public void setRuleType(String ruleType)
    {
        this.ruleType = ruleType;
    }

    public String getiHostNo()
    {
        return iHostNo;
    }

    public void setiHostNo(String iHostNo)
    {
        this.iHostNo = iHostNo;
    }

    public String getiNodeNo()
    {
        return iNodeNo;
    }

    public void setiNodeNo(String iNodeNo)
    {
        this.iNodeNo = iNodeNo;
    }

    public String getsClientFileName()
    {
        return sClientFileName;
    }

    public void setsClientFileName(String sClientFileName)
    {
        this.sClientFileName = sClientFileName;
    }

    public String getsSrvFileName()
    {
        return sSrvFileName;
    }

    public void setsSrvFileName(String sSrvFileName)
    {
        this.sSrvFileName = sSrvFileName;
    }

    public String getTranType()
    {
        return tranType;
    }

    public void setTranType(String tranType)
    {
        this.tranType = tranType;
    }

    public String getCliId()
    {
        return cliId;
    }

    public void setCliId(String cliId)
    {
        this.cliId = cliId;
    }
    
    @Override
    public String toString()
    {
        StringBuilder argsInfo = new StringBuilder("参数输入:");
        argsInfo.append("[")
            .append("-r ").append(ruleType)
        	.append(";-h ").append(iHostNo)            
        	.append(",-n ").append(iNodeNo)
        	.append(",-l ").append(sClientFileName) 
        	.append(",-r ").append(sSrvFileName) 
        	.append(",-t ").append(tranType) 
        	.append(",-v ").append(cliId)
        	.append("]");        
        
        return argsInfo.toString();
    }
    
    /**
     * The match is exact and case-sensitive; trimming is used only to spot a blank rule, so " up"
     * or "UP" fails.
     */
    public boolean checkArgs()
    {
    	// A non-blank rule other than "up" is valid only if it is "down".
    	if(ruleType != null && ruleType.trim().length() != 0 && !"up".equals(ruleType))
    	{
    		return "down".equals(ruleType);
    	}
    	
    	// Reached for null, blank or "up"; for example, null or "  " gives false.
    	return "up".equals(ruleType);
    }
}
