package git.eftp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

//客户端入口类测试
public class test {
    public static void main(String[] args)
    {
         String retCode = test.callAgentClient();
         System.out.println(retCode);
    }
    public static String callAgentClient()
    {
       
        // Stays empty if starting the process or reading its output throws, because the exception
        // is only printed.
        String retCode = "";
        Process p = null;
        BufferedReader reader = null; 
        InputStream is = null;      
        try
        {           
            // Runs the client jar as a separate JVM and takes its first output line as the return
            // code.
            p = Runtime.getRuntime().exec("java -jar " + "d:/eftp_client/bin/EFTP_CLIENT.jar");                        
            is = p.getInputStream();  
            reader = new BufferedReader(new InputStreamReader(is));
            String line = null;            
            // Only the first line is read. This is null if the process ends without writing
            // anything.
            line = reader.readLine();
            retCode = line;
            p.waitFor();	
            
            
        }
        catch(Exception e)
        {
             System.out.println(e.getMessage());
        }
        finally
        {
            try
            {
                if(is != null)
                    is.close();
                if(reader != null)
                    reader.close();            
            }
            catch(Exception e)
            {
               System.out.println(e.getMessage());
            }                              
            // Runs even after an exception, so the child process is ended before this method
            // returns.
            if(p != null)
                p.destroy();
        }
        
        return retCode;
    }
}
