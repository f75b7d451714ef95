package eltabex.gui.actions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import eltabex.gui.CloudFDSDlg;

/**
 * Static helpers for one cloud simulation run: ask for an upload URL, upload the file, start,
 * poll, stop and download. Every call goes through one shared HTTP client.
 */
public class CloudFDSUtil {
	
	/**
	 * One client is shared by all calls and is never closed. Each call's response must be read in
	 * full, or its connection stays leased.
	 */
	private final static CloseableHttpClient HTTP_CLIENT = HttpClients.createDefault();
	private final static Logger LOGGER = Logger.getLogger( CloudFDSUtil.class.getName() );
	
	/**
	 * The codes are the numeric "status" values the server returns. The declaration order does not
	 * follow the codes, so compare code and never ordinal().
	 */
	public enum FDS_FEA_STATUS{
		COMPLETED(10),
		ERROR(60),
		PENDING(20),
		RUNNING(30),
		STOPPING(40),
		STOPPED(50);

		
		public final int code;
		
		FDS_FEA_STATUS(int c) {
			code = c;
		}
	}
	
	/**
	 * Maps a server status code to its enum value. With assertions disabled an unknown code
	 * returns null, and queryStatus passes that null on to its caller.
	 */
	public static FDS_FEA_STATUS getStatusForErrorCode(int code) {
		for(FDS_FEA_STATUS status: FDS_FEA_STATUS.values()) {
			if(status.code == code) {
				return status;
			}
		}
		assert(false);	//error - none found
		return null;
	}
	
	
	
	/**
	 * Generates appropriate name for cloud resource folder name. 
	 * In the form outfileName_time_in_ms
	 * @param outfile The local fds file 
	 * @return String
	 */
	public static String getFolderName(File outfile) {
		// The millisecond suffix makes repeated uploads of the same file land in different
		// folders, e.g. "model.fds_1600000000000".
		return outfile.getName() + '_' + System.currentTimeMillis();
	}
	
	
	/**
	 * Gets the upload location for given cfdFeaFolder (cloud) and local location (outfile)
	 * @param outfile The local file to upload
	 * @param CFDFEAFolder The cloud folder name
	 * @param params The cloud connection parameters
	 * @return The upload URL, or an empty string on error
	 */
	public static String getUploadLocation(File outfile, String CFDFEAFolder, CloudFDSDlg.CFD_FEA_Params params) {
		
		// define the http post api call to the cloud
		HttpPost getFolderPost = new HttpPost(params.uri + "/api/v1/storage/upload/url");
		// set headers
		getFolderPost.addHeader("Content-Type", "application/json");
		getFolderPost.addHeader("Accept", "application/json");
		getFolderPost.addHeader("api-key", params.apiKey);

		
		// The server expects the fields wrapped in a "data" object:
		// {"data":{"dirname":...,"basename":...,"contentType":...}}.
		JSONObject data = new JSONObject();
		data.put("dirname", CFDFEAFolder);
		data.put("basename", outfile.getName());
		data.put("contentType", "application/octet-stream");
		
		JSONObject payload = new JSONObject();
		payload.put("data", data);
		
		try {
			// create json string entity
			StringEntity jsonEntity = new StringEntity(payload.toString());
			// put payload in post request
			getFolderPost.setEntity(jsonEntity);
		} catch (Exception e) {
			// If building the body fails, the request is still sent without a body and the
			// server's non-200 reply is logged below.
			LOGGER.log( Level.WARNING, e.toString(), e );
		}
				
		// get folder
		String GCFolder = "";
		
		try {
			// make get folder call 'execute'
			HttpResponse getFolderRes = HTTP_CLIENT.execute(getFolderPost);
			
			// On a non-200 reply the error body becomes the exception message. The method then
			// returns "" rather than throwing.
			if (getFolderRes.getStatusLine().getStatusCode() != 200) {
				throw new HttpException(EntityUtils.toString(getFolderRes.getEntity()));
			}
			
			JSONParser parser = new JSONParser();
			
			JSONObject jsonRes = (JSONObject) parser.parse(EntityUtils.toString(getFolderRes.getEntity()));
			// A reply without "url" throws NullPointerException here. That is caught, so the
			// result stays "".
			GCFolder = jsonRes.get("url").toString();
		} catch (Exception e) {
			LOGGER.log( Level.WARNING, e.toString(), e );
		}
		
		return GCFolder;
	}
	
	/**
	 * PUTs the raw file bytes to the URL returned by getUploadLocation. Failures are only logged,
	 * so callers cannot tell whether the upload succeeded.
	 */
	public static void uploadFile(String gfcFolder, File outFile) {
		// make put request to upload file
		HttpPut uploadFilePut = new HttpPut(gfcFolder);
		// set headers
		uploadFilePut.addHeader("Content-Type", "application/octet-stream");
		// set payload
		uploadFilePut.setEntity(new FileEntity(outFile));
		
		// The upload URL carries its own access, so no api-key header is sent on this request.
		try {
			// make upload call 'execute'
			HttpResponse uploadFileRes = HTTP_CLIENT.execute(uploadFilePut);
			
			if (uploadFileRes.getStatusLine().getStatusCode() != 200) {
				throw new HttpException(EntityUtils.toString(uploadFileRes.getEntity()));
			}
			EntityUtils.consume(uploadFileRes.getEntity());
		} catch (Exception e) {
			LOGGER.log( Level.WARNING, e.toString(), e );
		}
	}
	
	/**
	 * Saves the results archive as FDS.tar.gz inside resultsFolder and overwrites any earlier
	 * download. Errors are only logged.
	 */
	public static void downloadFile(CloudFDSDlg.CFD_FEA_Params params, int id, String resultsFolder) {
		HttpGet downloadFileGet = new HttpGet(params.uri + "/api/v1/simulation/" + id + "/download/file");
		// set headers
		downloadFileGet.addHeader("Content-Type", "application/json");
		downloadFileGet.addHeader("Accept", "application/json");
		downloadFileGet.addHeader("api-key", params.apiKey);
		
		try {
			// make download call 'execute'
			HttpResponse downloadFileRes = HTTP_CLIENT.execute(downloadFileGet);
			
			if (downloadFileRes.getStatusLine().getStatusCode() != 200) {
				throw new HttpException(EntityUtils.toString(downloadFileRes.getEntity()));
			}
			HttpEntity entity = downloadFileRes.getEntity();
			if (entity == null) {
				throw new HttpException("Unable to write Cloud Results archive");
			}
			// The byte-by-byte copy is unbuffered on both sides. If read or write throws, neither
			// stream is closed.
			InputStream inputStream = entity.getContent();
			
			//write the inputStream to a FileOutputStream
			FileOutputStream fos = new FileOutputStream(new File(resultsFolder, "FDS.tar.gz"));
			int inByte;
			while((inByte = inputStream.read()) != -1)
			    fos.write(inByte);
			inputStream.close();
			fos.close();
		} catch (Exception e) {
			LOGGER.log( Level.WARNING, e.toString(), e );
		}
	
	}
	
	
	/**
	 * Gets the simulation data from the cloud
	 * @param params
	 * @param id
	 * @return Simulation Data
	 * @throws IOException 
	 * @throws HttpException 
	 * @throws ParseException 
	 */
	private static JSONObject getSimulationData(CloudFDSDlg.CFD_FEA_Params params, int id) throws IOException, HttpException, ParseException {
		// Throws on a non-200 reply or on unparsable JSON. The public callers turn those failures
		// into their own fallback values.
		HttpGet get = new HttpGet(params.uri + "/api/v1/simulation/" + id);
		get.addHeader("Accept", "application/json");
		get.addHeader("api-key", params.apiKey);
		HttpResponse getResponse = HTTP_CLIENT.execute(get);
		if (getResponse.getStatusLine().getStatusCode() != 200) {
			throw new HttpException(EntityUtils.toString(getResponse.getEntity()));
		}
		String responseString = EntityUtils.toString(getResponse.getEntity());
		
		// get status/log
		JSONParser jsonParser = new JSONParser();
		return (JSONObject) jsonParser.parse(responseString);
	}
	
	
	/**
	 * Gets information about the current state of the FDS Simulation in the cloud, 
	 * and return a string containing the log data
	 * @param id the cloud simulation id
	 * @return log output, or an empty string on error
	 */
	public static String queryLogData(CloudFDSDlg.CFD_FEA_Params params, int id) {
		
		try {
			JSONObject json = getSimulationData(params, id);
			// Returns null, not "", when the reply has no "output" field.
			return (String) json.get("output");
		} catch (Exception e) {
			LOGGER.log( Level.WARNING, e.toString(), e );
		}
		
		return "";
	}
	
	/**
	 * Gets the current status of the FDS Simulation in the cloud
	 * @param id the cloud simulation id
	 * @return the simulation status, or null on error
	 */
	public static FDS_FEA_STATUS queryStatus(CloudFDSDlg.CFD_FEA_Params params, int id) {
		
		try {
			JSONObject json = getSimulationData(params, id);
			// JSON Simple parses integers as Long, so the cast needs a numeric "status". A missing
			// field throws, and the method returns null.
			return getStatusForErrorCode(((Long)json.get("status")).intValue());
		} catch (Exception e) {
			LOGGER.log( Level.WARNING, e.toString(), e );
		}
		
		return null;
	}
	

	/**
	 * Starts the Simulation on the cloud
	 * @param CFDFEAFolder The folder uploaded to the cloud
	 * @param params
	 * @return HttpResponse 
	 * @throws IOException 
	 */
	public static HttpResponse startSim(String CFDFEAFolder, CloudFDSDlg.CFD_FEA_Params params) throws IOException {

		// post request to start executing simulation
		HttpPost simPost = new HttpPost(params.uri + "/api/v1/simulation");
		// set headers
		simPost.addHeader("Content-Type", "application/json");
		simPost.addHeader("Accept", "application/json");
		// Only this call trims the API key. The other calls send params.apiKey exactly as given.
		simPost.addHeader("api-key", params.apiKey.trim());
		
		// generate data payload for POST Request to start the execution
		JSONObject data = new JSONObject();
		// The server receives the core count as a string, not a number.
		data.put("cpu", String.valueOf(params.numCores));
		data.put("ram", params.ramOpts.value);
		data.put("folder", CFDFEAFolder);
		data.put("script", params.version.value);
		// The dots are replaced so the source tag reads "eltabex_2020-3-0826".
		data.put("source", "eltabex_" + "2020.3.0826".replace(".", "-"));
		
		JSONObject payload = new JSONObject();
		payload.put("data", data);
		

		
		try {
			// create json string entity
			StringEntity jsonEntity = new StringEntity(payload.toJSONString());
			simPost.setEntity(jsonEntity);
			
			// http response can reference status url
			HttpResponse simResponse = HTTP_CLIENT.execute(simPost);

			return simResponse;
		} catch (IOException e) {
			LOGGER.log( Level.WARNING, e.toString(), e );
			throw e;
		}
	}
	
	/**
	 * Stops the simulation running in the cloud
	 * @param params
	 * @param id the cloud simulation id
	 * @param force whether to interrupt rather than suspend
	 */
	public static void stopSim(CloudFDSDlg.CFD_FEA_Params params, int id, boolean force) {

		// put request to stop the simulation
		HttpPut stopPut = new HttpPut(params.uri + "/api/v1/simulation/"+id+"/stop");
		// set headers
		stopPut.addHeader("Content-Type", "application/json");
		stopPut.addHeader("Accept", "application/json");
		stopPut.addHeader("api-key", params.apiKey);
		
		JSONObject data = new JSONObject();
		// force sends SIGINT, which interrupts the run. Otherwise SIGTSTP is sent, which suspends
		// it.
		if(force) {
			data.put("signal", "SIGINT");
		} else {
			data.put("signal", "SIGTSTP");
		}
		
		JSONObject payload = new JSONObject();
		payload.put("data", data);
		
		try {
			// create json string entity
			StringEntity jsonEntity = new StringEntity(payload.toJSONString());
			stopPut.setEntity(jsonEntity);
			
			HttpResponse stopResponse = HTTP_CLIENT.execute(stopPut);
			if (stopResponse.getStatusLine().getStatusCode() != 200) {
				throw new HttpException(EntityUtils.toString(stopResponse.getEntity()));
			}
			EntityUtils.consume(stopResponse.getEntity());
		} catch (Exception e) {
			LOGGER.log( Level.WARNING, e.toString(), e );
		}
	}
	
}
