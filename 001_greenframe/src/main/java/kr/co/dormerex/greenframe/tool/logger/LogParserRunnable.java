/*
 * Reads one log file line by line on a pool thread into a fresh LoggingEntity. It then hands that
 * entity to the mother entity shared with the other runnables of the same parse.
 */
package kr.co.dormerex.greenframe.tool.logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.springframework.util.StopWatch;

public class LogParserRunnable implements Runnable {

	String logFileName="";
	LoggingEntity motherEntity=null;
	
	public LogParserRunnable(LoggingEntity motherEntity ,final String logFileName){
		this.logFileName= logFileName;
		this.motherEntity=motherEntity;
	}
	
	@Override
	public void run() {
		StopWatch clock = new StopWatch("parserByBufferedReader");
		clock.start();
		
		LoggingEntity loggingEntity=new LoggingEntity();
		
		int cnt =0;
	
		try {
			
			
			    FileReader fr = new FileReader(logFileName);
				BufferedReader br = new BufferedReader(fr);			
			    String message="";
			    
			    
			 
			    while( (message=br.readLine())!=null)
			    {
			    
			    	// Each line is passed together with its zero-based index in the file.
			    	loggingEntity.add(message,cnt);
			    	cnt++;
			    	
			    }
			    
			    loggingEntity.getBpelList().trimToSize();
			    br.close();
			    
				clock.stop();
				System.out.println(clock.shortSummary());
			    
				
		}catch(IOException e){
			System.err.println(cnt);
			System.err.println(e);
		}
		
		loggingEntity.rowCnt=cnt;
		
		
		// The child is handed over even after an IOException, carrying only the lines read before
		// the failure, with rowCnt set to that count.
		motherEntity.addChildLoggingEntity( loggingEntity );
		
		
	}

}
