package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.R;
import com.aldenor.orpheodroidcontroller.download.tourml.ThreadControl;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidutils.Connection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Downloads every queued asset of one group on a background thread, extracts zip sources, and
 * reports to both the task handler and the global handler.
 */
public class DownloadAssetsTask extends AsyncTask<String, Integer,Object>
{
	private final static String TAG = DownloadAssetsTask.class.getSimpleName();

	private Exception error; 															// last download error
	private boolean pause = false;
	private boolean cancel = false; 													// set when the task is cancelled

	/**
	 * Progress callbacks are throttled to at most one per second.
	 */
	private final static int TIME_BETWEEN_PROGRESS_DISPLAY_BY_UI = 1000; 				// intervall between each download progress
	private long lastTimeUIRefreshed = System.currentTimeMillis(); 						// date in ms of last displayed downloadProgress
	private boolean internetConnectionProblemAnnouncedOnce = false;

	private ThreadControl tControl; 														// object to control the download thread
	private WeakReference<Context> applicationContext;
	private InfoDownload infoDownload;
	private DownloadAssetHandler handler;
	private String taskId;

	private String destinationAssetsPath;
	private String destinationZipsPath;

	private int buf = 1024;
	private InputStream input = null;
	private OutputStream output = null;

	private IDataPersistence dataPersistence;


	private DownloadAssetHandler globalHandler;



	/**
	 * Task to download an asset group and process
	 * @param dataPersistence
	 * @param infoDownload
	 * @param downloadAssetsManagerHandler
	 */
	public DownloadAssetsTask(Context applicationContext, String assetsDestination, String zipsDestination, IDataPersistence dataPersistence, DownloadAssetHandler downloadAssetsManagerHandler, String taskId, InfoDownload infoDownload)
	{
		Log.d(TAG, "Create DownloadAssetsTask");

		this.tControl = new ThreadControl();
		this.applicationContext = new WeakReference<Context>(applicationContext.getApplicationContext());
		this.dataPersistence = dataPersistence;
		this.handler = downloadAssetsManagerHandler;
		this.destinationAssetsPath = assetsDestination;
		this.destinationZipsPath = zipsDestination;
		this.taskId = taskId;
		this.infoDownload = infoDownload;
	}


	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		Log.d(TAG, "onPreExecute: "+taskId);
		File assetsDir = new File(destinationAssetsPath+"/" );
		if(!assetsDir.exists())
		{
			assetsDir.mkdirs();
		}

		File zipsDir = new File(destinationZipsPath+"/" );
		if(!zipsDir.exists())
		{
			zipsDir.mkdirs();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		super.onProgressUpdate(values);
	}

	@Override
	protected Object doInBackground( String... params )
	{
		Log.d(TAG, "doInBackground: "+taskId);
		// Reset on each run so a connection problem is reported once per run, not once per retry.
		internetConnectionProblemAnnouncedOnce = false; 		// reinit to allow showing once a message of connection problem.

		long startTime = System.currentTimeMillis();
		// ITERATES ASSETS
		while (!infoDownload.getAssetsToDownload().isEmpty() && !cancel)
		{
			// The asset is only peeked; downloadAsset removes it when done. Without removal the
			// same asset is retried, for example after the no-connection wait.
			DownloadAsset asset = infoDownload.getAssetsToDownload().peek();
			try
			{
				long assetStartTime = System.currentTimeMillis();
				this.downloadAsset( applicationContext.get(), asset );
				Log.d(TAG, "Time to DL one asset : "+(System.currentTimeMillis() - assetStartTime)+ " ms for task "+taskId);
			}
			catch ( InterruptedException e )
			{
				e.printStackTrace();
			}
		}

		if(cancel)
		{
			Log.d(TAG, "Task canceled after "+(System.currentTimeMillis() - startTime)+ " ms for task "+taskId);
			return false;
		}
		else
		{
			Log.d(TAG, "Time to DL all assets : "+(System.currentTimeMillis() - startTime)+ " ms for task "+taskId);
			return null;
		}

	}

	@Override
	protected void onPostExecute( Object result )
	{
		super.onPostExecute( result );

		Log.d(TAG, "onPostExecute: "+taskId);

		if(error != null)
		{
			handler.onFailureDownloadTask( taskId, error );
			// globalHandler must be set with setGlobalHandler before the task runs, because it is
			// called without a null check.
			globalHandler.onFailureDownloadTask(taskId, error);
		}

	}

	/**
	 * Download asset from sources
	 * @param context
	 * @param asset
	 * @throws InterruptedException
	 */
	private void downloadAsset(Context context, DownloadAsset asset ) throws InterruptedException
	{
		// CASE: NO SOURCES!
		if( asset.getAsset().getSourceList() == null )
		{
			handler.onDownloadedAsset( asset );
			globalHandler.onDownloadedAsset( asset );
			// An asset with no sources counts as downloaded at once.
			infoDownload.getAssetsToDownload().remove(asset);
		}

		// CASE: OK! SOURCES
		else
		{
			// CASE: TASK CANCELLED
			if( tControl.isCancelled() )
			{
				cancel = true;
				return ;
			}

			// CASE: NO INTERNET CONNECTION --> WAIT!
			else if( !Connection.isInternetConnected(context) )
			{
				try
				{
					if(!internetConnectionProblemAnnouncedOnce)
					{
						handler.onFailureDownloadTask( taskId, new Throwable(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "loading_internet_problem")) );
						globalHandler.onFailureDownloadTask(taskId, new Throwable(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "loading_internet_problem")));
						internetConnectionProblemAnnouncedOnce = true;
					}
					// Waits 5 seconds, then the outer loop retries the same asset.
					Thread.sleep( 5000 );
				}
				catch ( InterruptedException e )
				{
					e.printStackTrace();
				}
			}

			// CASE: INTERNET CONNECTION OK!
			else
			{
				boolean allAssetAreDL = true; 							//if asset are DL, goes done there and continue to next asset

				for (Source source : asset.getAsset().getSourceList())
				{
					if( tControl.isCancelled() )
					{
						cancel = true;
						return ;
					}

					tControl.waitIfPaused();

					//DL the file only if it does not already exists it
					if(!dataPersistence.isSourceSaved(source.getUri()))
					{
						String uri = source.getUri();
						String fileName = uri.substring( uri.lastIndexOf( '/' ) + 1 );
						SourceDB sourceDB = new SourceDB(uri , fileName, destinationAssetsPath+"/"+fileName, source.getFilesize() );

						if(downloadSource(source, fileName, asset))
						{
							//save source here to save time if app is killed
							dataPersistence.saveSource(sourceDB, null);
						}
						else
							allAssetAreDL = false;
					}
				}

				if(allAssetAreDL && !tControl.isCancelled())
				{
					handler.onDownloadedAsset( asset );
					globalHandler.onDownloadedAsset( asset );
					infoDownload.getAssetsToDownload().remove(asset);
				}
				else
					cancel = true;

			}
		}
	}


	/**
	 * Downloads one source into the assets folder and extracts it when it is a zip.
	 * @return false if the download or the extraction failed, or the task was cancelled
	 */
	private boolean downloadSource(Source source, String fileName, DownloadAsset asset)
	{
		boolean zippedFile = false;
		long file_size = source.getFilesize();
		byte[] data = new byte[buf];
    	String file_path = destinationAssetsPath + "/" + fileName;

    	//check if bastUrl changed to use replace to modify source URI
    	String sourceUri = source.getUri();
		// When a checked server is known, the first stored base URL found in the URI is swapped
		// for it; only one replacement is made.
		if(ServerManager.getInstance().getCheckedServer() != null && sourceUri != null)
		{
			String[] baseUrls = dataPersistence.getServerURIs();
			for (String baseUrl : baseUrls)
			{
				String tempUri = sourceUri.replace(baseUrl, ServerManager.getInstance().getCheckedServer().getUri());
				if(!tempUri.equals(sourceUri))
				{
					sourceUri = tempUri;
					break;
				}
			}
		}

		asset.setState( DLState.DOWNLOADING );

		Log.d(TAG, "source uri = "+sourceUri+" PRIORITY = "+asset.getPriority());

		if(source.getFormat().contains("zip"))
			zippedFile = true;

		try
		{
			HttpURLConnection httpURLconnection;
			URL url = new URL( sourceUri );
			httpURLconnection = (HttpURLConnection) url.openConnection();

			// A resource flag chooses the older HttpClient path over HttpURLConnection.
			boolean isHttpDL = applicationContext.get().getResources().getBoolean(R.bool.download_manager_use_old);

			if(isHttpDL)
			{
		        BasicHttpParams httpParams = new BasicHttpParams();
		        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
		        HttpConnectionParams.setSoTimeout(httpParams, 20000);

				HttpResponse response = null;
		        HttpClient client = new DefaultHttpClient(httpParams);
		        HttpGet request = new HttpGet(sourceUri);

				response = client.execute(request);

			    HttpEntity entity = response.getEntity();
			    if(entity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			    {
			    	    this.input = new BufferedInputStream(entity.getContent());
						this.output = new FileOutputStream( file_path );
			    }
			    else
			    	throw new IOException("Download failed: " + response.getStatusLine());
			}
			else
			{
				this.input = new BufferedInputStream(httpURLconnection.getInputStream());
				this.output = new FileOutputStream( file_path );
			}

			long total = 0;
			int count;

			// while data are downloded write these data in the saving data
			while ((count = input.read(data)) != -1)
			{
				output.write(data, 0, count);
				total += count;
				// Percent of the declared file size; with a size of 0 the float division gives
				// Infinity, which casts to Integer.MAX_VALUE. For example 512 of 2048 bytes gives
				// 25.
				asset.setProgress( (int) (total / (float) file_size * 100));
				asset.setDownloadedBytes( total );

				long currentTime = System.currentTimeMillis();
				if (currentTime >= lastTimeUIRefreshed + TIME_BETWEEN_PROGRESS_DISPLAY_BY_UI)
				{
					handler.onDownloadingAsset( asset );
					globalHandler.onDownloadingAsset(asset);
					lastTimeUIRefreshed = currentTime;
				}

				//wait here while the task is paused
				tControl.waitIfPaused();

				//HANDLE CANCEL
				if( tControl.isCancelled() )
				{
					// A cancelled download is marked PAUSED, and the partial file is left on disk.
					asset.setState( DLState.PAUSED );
					cancel = true;
					return false;
				}
			}

			httpURLconnection.disconnect();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			error = e;
			return false;
		}
		catch ( InterruptedException e )
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			// Both streams are closed on every exit path; a close error is ignored.
			try
			{
				if(output != null)
					output.close();

				if(input != null)
					input.close();
			}
			catch ( IOException e )
			{
			}
		}

		boolean extractSuccess = true;
		if(zippedFile)
		{
			// Zip paths are built without a separator, so the destination folders must already end
			// with one for the paths to be correct.
			extractSuccess = unzipPack( destinationZipsPath + fileName.replace(".zip", "") + "/" , destinationAssetsPath + fileName );
			Log.d(TAG, "Extract success = "+extractSuccess);
		}

		// A cancel from another thread while extracting still reports failure.
		return !cancel && extractSuccess;

	}

	/**
	 * Skip bytes by skiping maximum buf bytes per loop
	 * @param n number of bytes to skip
	 * @param input the InputStream
	 */
	private void skipBytesAlreadyDownloaded(int n, BufferedInputStream input)
	{
		// Skips n bytes in chunks of at most buf bytes; n of 0 or less does nothing.
		if (n > 0) {
			int i = 0;
			while (i < n) {
				if (n - i < buf) {
					skipBytes(n - i, input);
					break;
				}
				skipBytes(buf, input);
				i += buf;
			}
		}
	}

	/**
	 * Skip given bytes from the current inputstream
	 * @param n number of bytes to skipe from input stream
	 * @param input
	 */
	private void skipBytes(long n, BufferedInputStream input) {
		long r;
		try {
			r = input.skip(n);
			if (r != n) {
				// skip may skip fewer bytes than asked, so the rest is skipped by recursion. A
				// stream at its end that skips 0 each time recurses without end.
				skipBytes(n - r, input);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * unzip the file at filePath into destinationPath
	 * @param destinationPath
	 * @param filePath
	 * @return true if the extraction succeeded
	 */
	private boolean unzipPack( String destinationPath, String filePath )
	{
		String canonicalPath;

		File downloadedFile;
		FileOutputStream outputFile;

		// CREATE A GENERAL FOLDER WHERE TO PUT THE PACKAGE!
		File pack_folder = new File( destinationPath );
		pack_folder.mkdir();

		// OPEN THE FILE
		try
		{
			// The trailing separator keeps a sibling folder that shares the prefix from passing
			// the containment check below.
			String destinationCanonicalPath = pack_folder.getCanonicalPath() + File.separator;
			InputStream input =  new FileInputStream(filePath);
			byte[] buffer = new byte[16384];
			ZipInputStream zipInputStream = new ZipInputStream( input );
			int read = 0;

			// ITERATES THE ELEMENTS OF THE ZIP FILE
			ZipEntry entry = zipInputStream.getNextEntry();
			while( entry != null )
			{
			// CASE: IS A DIRECTORY
			if ( entry.isDirectory() )
			{
				File directory = new File( destinationPath + entry.getName() );
				directory.mkdir();
				entry = zipInputStream.getNextEntry();
			}

			// CASE: IS A FILE
			else
			{
				// GET THE FILE FROM THE ZIP FILE
				String entryName = entry.getName();
				File file = new File( destinationPath + entryName );
				canonicalPath = file.getCanonicalPath();
				// SKIP ENTRIES THAT WOULD BE WRITTEN OUTSIDE THE PACKAGE FOLDER
				if ( !canonicalPath.startsWith( destinationCanonicalPath ) )
				{
					entry = zipInputStream.getNextEntry();
					continue;
				}
				// GET THE FILENAME AND THE FOLDER
				String fileName = canonicalPath.substring( canonicalPath.lastIndexOf( "/" ) + 1 );
				String folder = canonicalPath.substring( 0, canonicalPath.lastIndexOf( "/" ) );
				// CREATE THE FOLDER AND THE FILE.
				File fileFolder = new File( folder );
				fileFolder.mkdirs();
				downloadedFile = new File( fileFolder, fileName );
				downloadedFile.createNewFile();
				// CREATE AN OUTPUT STREAM WHERE TO PUT THE ELEMENTS OF THE ZIP FILE.
				outputFile = new FileOutputStream( downloadedFile );
				Log.d( getClass().getSimpleName(), "Unzipping: " + downloadedFile.getCanonicalPath() );
				// WRITE IN THE FILE
					while ((read = zipInputStream.read(buffer)) > 0)
						outputFile.write(buffer, 0, read);
				outputFile.close();

				// GET THE NEW ENTRY!
				entry = zipInputStream.getNextEntry();
			  }
			}

			// CLOSE THE FILE.
			input.close();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public void cancelDownload()
	{
		Log.d(TAG, "cancelDownload: "+taskId);
		tControl.cancel();
		// The flag makes the doInBackground loop stop before the next asset; tControl stops a
		// download already in progress.
		cancel = true;
		handler.onCancelDownloadTask( taskId );
		globalHandler.onCancelDownloadTask(taskId);
	}

	public boolean isPause() {
		return pause;
	}

	/**
	 * pause current download Task
	 */
	public void pause()
	{
		Log.d(TAG, "pause download: "+taskId);

		pause = true;
		tControl.pause();
	}

	/**
	 * stop current download Task
	 */
	public void stop()
	{
		tControl.cancel();
	}

	/**
	 * resume current download Task
	 */
	public void resume()
	{
		Log.d(TAG, "resume download: "+taskId);

		pause = false;
		tControl.resume();
	}

	public InfoDownload getInfoDownload() {
		return infoDownload;
	}


	public DownloadAssetHandler getDownloadAssetHandler() {
		return handler;
	}


	public void setDownloadAssetHandler(DownloadAssetHandler handler) {
		this.handler = handler;
	}


	public void setGlobalHandler(DownloadAssetHandler handler)
	{
		this.globalHandler = handler;
	}


}
