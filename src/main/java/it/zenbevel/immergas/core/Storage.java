package it.zenbevel.immergas.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Storage
{
	public static final int FILE_TYPE_JSON      = 0;
	public static final int FILE_TYPE_DOCUMENT  = 2;

	private static final String TAG = Storage.class.getCanonicalName();

	private static String mDirContents;

	private static String mDirDocuments;
	private static final String DIR_CONTENTS = "contents";

	private static final String DIR_DOCUMENTS = "documentContents";

	public Storage()
	{
		super();
	}

	/**
	 * Initialize file-system directories
	 */
	public void initializeStorage(Context context)
	{
		mDirContents = context.getExternalCacheDir() + "/" + DIR_CONTENTS + "/";
		createDirectory(mDirContents);

		mDirDocuments = mDirContents + DIR_DOCUMENTS + "/";
		createDirectory(mDirDocuments);
	}

	/**
	 * Unzips and saves zip file to file system
	 *
	 * @return true
	 */
	public boolean saveZipToFileSystem(File receivedFile, String directoryName)
	{
		String dir = getZipDirectoryWithFileName(directoryName);

		// Call the decompress class to unzip the file
		Decompress decompress = new Decompress(receivedFile.getAbsolutePath(), mDirDocuments + dir + "/");
		decompress.unzip();

		return true;
	}

	public boolean deleteDirectoryFromFileSystem(String dirPath, boolean deleteDir)
	{
		if (dirPath == null)
			dirPath = "";

		boolean success;

		// recursively delete files contained in directory
		File fileOrDirectory = new File(mDirDocuments + dirPath);

		// delete all files contained in the parameter directory
		if (fileOrDirectory.isDirectory())
		{
			String [] children = fileOrDirectory.list();
			for (int i = 0; i < children.length; i++)
				deleteRecursive(new File(fileOrDirectory, children[i]));
		}

		// when called with deleteDir parameter equal to true, delete directory also
		if (deleteDir)
			success = fileOrDirectory.delete();
		else
			success = true;

		return success;
	}

	/**
	 * Recursively deletes files in file system
	 */
	private void deleteRecursive(File fileOrDirectory)
	{
		if (fileOrDirectory.isDirectory())
		{
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		}

		fileOrDirectory.delete();
	}

	/**
	 * Returns full path of the file specified by url. File does not necessary exist in file system.
	 *
	 * @param url Document url
	 * @return The path to the file
	 */
	public String getDocumentPath(String url)
	{
		return mDirDocuments + Utility.getFileNameFromUrl(url);
	}

	/**
	 * Returns file with a specified name contained in the specified directory name
	 * @param directoryName the directory name where to search for the file
	 * @param name the name of the file to be search for
	 * @return the file found, null otherwise
	 */
	public File getDocumentInFileSystem(String directoryName, String name)
	{
		File fileToReturn = null;

		File directory = new File(mDirDocuments + directoryName);
		if (directory.isDirectory())
		{
			File[] subFiles = directory.listFiles();

			for (File file : subFiles)
			{
				if (file.getName().contains(name))
				{
					fileToReturn = file;
					break;
				}
			}
		}

		return fileToReturn;
	}

	/**
	 * Returns the file with the specified name in the specified directory name.
	 * The file does not necessarily exist in file system.
	 * @param directoryName the directory name containing the file
	 * @param name the name of the file
	 * @return the file
	 */
	public File getFileInFileSystem(String directoryName, String name)
	{
		File file = new File(mDirDocuments + directoryName + "/" + name);
		return file;
	}

	public Bitmap getImageFromFileSystem(String folderName, String fileName)
	{
		String filePath = mDirDocuments + folderName + "/" + fileName;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

		return bitmap;
	}
	
	public String getStringFromFile (String filePath) throws Exception
	{
	    File fl = new File(filePath);
	    FileInputStream fin = new FileInputStream(fl);
	    String ret = convertStreamToString(fin);
	    //Make sure you close all streams.
	    fin.close();        
	    return ret;
	}
 
	private String convertStreamToString(InputStream is) throws Exception 
	{
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null) 
	    {
	    	sb.append(line).append("\n");
	    }
	    reader.close();
	    return sb.toString();
	}

	/**
	 * Returns true if file exists at the specified path
	 */
	private boolean fileExistsAtPath(String path)
	{
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Returns the name of the directory containing the file inside zip file
	 * For a zip file with name cat.zip the result will be cat.
	 *
	 * @param dirWithFileName the name of file inside zip
	 */
	private String getZipDirectoryWithFileName(String dirWithFileName)
	{
		String path = dirWithFileName;

		if (path != null && path.toLowerCase().contains(".zip"))
			path = path.substring(0, path.lastIndexOf('.'));

		return path;
	}

	/**
	 * Returns the name of the directory in file-system from document path
	 * The name of the unzipped folder is the same as file name before .zip extension
	 * For Example: https://docs.example/Data/01010101/Cat.zip will resolve to Cat without .zip extension
	 *
	 * @param url Remote document url
	 * @return the name of the directory inside file-system
	 */
	public String getZipFolderNameFromUrl(String url)
	{
		String fileNameFromUrl = null;

		if (url != null)
		{
			fileNameFromUrl = Utility.getFileNameFromUrl(url);
			fileNameFromUrl = getZipDirectoryWithFileName(fileNameFromUrl);
		}

		return fileNameFromUrl;
	}

	/**
	 * Creates directory at specified path
	 */
	private void createDirectory(String path)
	{
		File directory = new File(path);
		directory.setExecutable(true);
		directory.setReadable(true);
		directory.setWritable(true);

		if (!directory.exists())
			directory.mkdir();
	}

	private void consoleLogDirectoryContent(File directory)
	{
		ArrayList<File> array = new ArrayList<>();
		for (File file : directory.listFiles())
		{
		}
	}

	public String getDirDocuments()
	{
		return mDirDocuments;
	}


}
