/*
 * Static helpers over the app's private internal storage, addressed by plain file name through the
 * Context file methods. Existence checks scan Context.fileList, and the delete and thumbnail
 * helpers run that check before touching a file. Loading returns an open stream that the caller
 * must close. Failures are printed and reported through return values rather than thrown.
 */
package pl.tormedor.myfrap2.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class FileHelper {

	public static void logToSDCard(String toLog)
	{
	}
	
	/**
	 * Returns null on success and an error message on any failure, so callers test for null.
	 * MODE_PRIVATE without append replaces an existing file.
	 */
	public static String saveFileLocally(Context ctx,String filename,
			byte[] mFileContent) {

		FileOutputStream outputStream = null;
		try {

			try {
				outputStream = ctx.openFileOutput(filename,
						Context.MODE_PRIVATE);
				outputStream.write(mFileContent);
				outputStream.close();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				e.getMessage();
			}

			return "Cannot save downloaded file";
		} finally {
		}
	}

	/**
	 * Linear scan of all private file names for an exact, case-sensitive match.
	 */
	public static boolean localFileExists(Context ctx, String filename) {
		boolean exists = false;
		String[] fileList = ctx.fileList();
		for (String file : fileList) {
			if (file.equals(filename)) {
				exists = true;
				break;
			}
		}
		return exists;
	}

	/**
	 * Returns null when the file cannot be opened.
	 */
	public static FileInputStream loadFileLocally(Context ctx, String filename) {
		FileInputStream inputStream = null;
		try {

			try {
				inputStream = ctx.openFileInput(filename);

			} catch (Exception e) {
				e.printStackTrace();
			}

		} finally {
		}
		return inputStream;
	}

	static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Copies private file f1 to private file f2 with one channel transfer. A missing source makes
	 * loadFileLocally return null; getChannel then throws and the method returns false.
	 */
	public static boolean copyFile(Context ctx, String f1, String f2) {
		try {

			FileInputStream fromFile;
			FileOutputStream toFile;
			fromFile = loadFileLocally(ctx, f1);
			toFile = ctx.openFileOutput(f2, Context.MODE_PRIVATE);
			FileChannel src = fromFile.getChannel();
			FileChannel dest = toFile.getChannel();
			src.transferTo(0, src.size(), dest);
			fromFile.close();
			toFile.close();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same copy, but the source can be any File path.
	 */
	public static boolean copyFile(Context ctx, File f1, String f2) {
		try {

			FileInputStream fromFile;
			FileOutputStream toFile;
			fromFile = new FileInputStream(f1);
			toFile = ctx.openFileOutput(f2, Context.MODE_PRIVATE);
			FileChannel src = fromFile.getChannel();
			FileChannel dest = toFile.getChannel();
			src.transferTo(0, src.size(), dest);
			fromFile.close();
			toFile.close();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void deleteLocalFile(Context ctx, String filename) {
		if (FileHelper.localFileExists(ctx, filename)) {
			ctx.deleteFile(filename);
		}
	}

	/**
	 * Decodes the file and stretches it to 128 by 128 without keeping the aspect ratio. Returns
	 * null if the file is absent or not a decodable image.
	 */
	public static Bitmap thumbFromLocalFile(Context ctx, String newFileName) {
		if (FileHelper.localFileExists(ctx, newFileName)) {
			FileInputStream logoFIS = FileHelper.loadFileLocally(ctx,
					newFileName);
			if (logoFIS != null) {
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(logoFIS);
					logoFIS.close();
					if (bitmap != null) {
						bitmap = Bitmap.createScaledBitmap(bitmap, 128, 128,
								true);
						return bitmap;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

}
