/*
 * Parses log files in parallel into one LoggingEntity. parserLogFile runs a LogParserRunnable per
 * file on a fresh pool, and each runnable feeds its result into a shared mother entity. It then
 * polls until the mother reports every file parsed, shuts the pool down, and sorts when more than
 * one file was given. getInstance lazily creates the shared instance.
 */
package kr.co.dormerex.greenframe.tool.logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.util.StopWatch;

public class LogParser {
	
	private static LogParser instance=null;
	  
	
	
	private ThreadPoolExecutor  threadPool=null;
	/**
	 * Holds at most five waiting tasks and is reused by every pool this object creates.
	 */
	private final ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(5);
	
	public static LogParser getInstance()
	{
		if( instance ==null)
		{
			instance = new LogParser();
		}
		
		return instance;
	}
	
	
	
	/**
	 * threadPool stays null until parserLogFile has run, and parserLogFile shuts it down once its
	 * files are parsed.
	 */
	public void runTask(Runnable task){
		threadPool.execute(task);
		System.out.println("Task count.." + queue.size());
	}
	
	
	public LoggingEntity parserLogFile(String...logFileName)
	{
		LoggingEntity motherloggingEntity = new LoggingEntity();
		
		// Core and maximum size both equal the file count, so each file gets its own thread. With
		// no file names, ThreadPoolExecutor rejects a maximum of zero with
		// IllegalArgumentException.
		threadPool = new ThreadPoolExecutor(logFileName.length,logFileName.length,10,TimeUnit.SECONDS, queue);

		
		for(int i=0;i <logFileName.length; i++)
		{
			 LogParserRunnable logParserRunnable= new LogParserRunnable(  motherloggingEntity, logFileName[i] );
			 threadPool.execute(logParserRunnable);
		}
		


		StopWatch clock = new StopWatch("parsing log files ....");
		clock.start();
		// wait until every file has been parsed into the mother entity
		while(   motherloggingEntity.parsedLogFiles  < logFileName.length )
		{
			try { Thread.sleep(30); }catch(Exception e){}
		}
		threadPool.shutdown();
		clock.stop();
		System.out.println(clock.shortSummary());
				
		
		if( logFileName.length >1){
			motherloggingEntity.sort("");
		}
		
		return motherloggingEntity;
	}
	
	
	
	private LoggingEntity parserByBufferedReader(final String logFileName)
	{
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
		
		return loggingEntity;
	}
	
	
	
	 
}
