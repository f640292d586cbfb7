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
            // Its error output goes to this process's own, so the client never waits on a full pipe.
            p = new ProcessBuilder("java", "-jar", "d:/eftp_client/bin/EFTP_CLIENT.jar").redirectError(ProcessBuilder.Redirect.INHERIT).start();
            is = p.getInputStream();  
            reader = new BufferedReader(new InputStreamReader(is));
            // Only the first line is kept. This is null if the process ends without writing
            // anything. The rest is read and dropped so that the client can end.
            retCode = reader.readLine();
            while (reader.readLine() != null);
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
