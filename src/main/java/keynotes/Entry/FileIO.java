/*
 * Loads and saves the app's encrypted notes store in private app storage, holding every setting
 * and note in static Globals fields that the rest of the app reads. The three readers handle three
 * file layouts. Each first checks the lock file, then proves the password by decrypting a stored
 * "challenge" before it decodes header fields and note records into Globals.noteList. A wrong
 * password raises the attempt count, which setLock persists. write and export serialize the same
 * fields in the order the readers expect: write goes to a temporary file that is renamed over the
 * database, and export produces a SHA-1 checked zip. Crypto is used as a session: openEncrypt or
 * openDecrypt binds it to a stream and password, the encrypt and decrypt calls that follow depend
 * on that session, and closeEncrypt ends it.
 */
package keynotes.Entry;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;

/*
 * Backup file content
 * 
 * type					description
 * ---------------------
 * String (plain)		-- version string
 * String (plain)		-- keylength
 * 
 * 				        	     	 	    *** encrypted section ***
 * 
 * String				-- challenge, to decrypt and check pw
 * String				-- AppType
 * String				-- installDate
 * String				-- sortType
 * String				-- sortOrderName
 * String				-- sortOrderCreate
 * String				-- sortOrderChanged
 * String				-- number of records
 * 
 * per record:
 * String				-- Title
 * String + bytes		-- length and data of the note text
 * String				-- create date
 * String				-- change date
 * String				-- typeFace
 * String				-- fontSize
 * String				-- extra
 * String				-- reserved1
 * String				-- reserved2
 * 
 */
public class FileIO {

	static final String LOG_TAG = "keynotes+.FileIO";

	/**
	 * Proves that encryption works with the current password by encrypting "challenge" into a
	 * private scratch file "crypto_check", using key length 128 and the internal iteration count.
	 * It returns true only when that write completes. Each exit path deletes the scratch file and
	 * calls closeEncrypt.
	 */
	public static boolean check(Context context, int keyLength) {
		try {
			DataOutputStream dos = null;
			try {
				dos = new DataOutputStream(context.openFileOutput(
						"crypto_check", Context.MODE_PRIVATE));
				// openEncrypt must come before any Crypto.encrypt call, because it ties the
				// session to this stream and password.
				Crypto.openEncrypt(Globals.password.getPassword(), 128, dos,
						Globals.keygenIterationsIntern);

				String CrypText = Crypto.encrypt("challenge");
				dos.writeUTF(CrypText);
			} catch (IOException e) {
				Globals.logReason = context.getString(R.string.errorWriteGlobals) + e;
				dos.close();
				Log.e(LOG_TAG, "check", e);
				Crypto.closeEncrypt();
				context.deleteFile("crypto_check");
				return false;

			}
			// The session is closed before the scratch file is removed.
			Crypto.closeEncrypt();
			context.deleteFile("crypto_check");
			dos.close();
		} catch (Exception e) {
			Globals.logReason = context.getString(R.string.errorWriteGlobals);
            Log.e(LOG_TAG, "check", e);
			Crypto.closeEncrypt();
			context.deleteFile("crypto_check");
			return false;
		}
		Crypto.closeEncrypt();
		Log.i(LOG_TAG, "check successfull");
		context.deleteFile("crypto_check");
		return true;
	}

	/**
	 * Reads the database with the password currently held in Globals.password.
	 */
	static boolean read(Context context, String databaseName) {
		return read(context, databaseName, Globals.password.getPassword());
	}

	/**
	 * Decodes the current format: plain version string, then a Crypto session with key length 128
	 * and the internal iteration count, the challenge, eight reserved strings, installDate, four
	 * plain sort integers, the note count and the records. It returns true when the notes load; it
	 * returns false when the store is locked, the file is missing at open, the password fails, or
	 * decoding fails. On failure, Globals.logReason says why.
	 */
	static boolean read(Context context, String databaseName, String password) {
		// Set to success first, so any later failure overwrites it and callers can always read a
		// reason.
		Globals.logReason = context.getString(R.string.success);
		Log.i(LOG_TAG, "read, decrypting data");

		try {
			// The lock is checked before the file is opened, so a locked store neither reads data
			// nor spends another attempt.
			if (checkLock(context)) {
				Globals.logReason = context.getString(R.string.notesLocked);
				Log.e(LOG_TAG, "read attempt, notes are locked");
				return false;
			}
			DataInputStream dis = null;
			String crypText;
			String text;

			try {
				dis = new DataInputStream(
						context.openFileInput(databaseName));
				String version = dis.readUTF();
                // A version mismatch is only logged; decoding goes on with the same layout.
                if (!version.equals(Globals.stringVersion)) {
                    Globals.logReason = context.getString(R.string.internalError);
                    Log.i(LOG_TAG, "Globals version (" + Globals.version + "} doesn't match with export version (" + version + ")");
                }
                // Every Crypto.decrypt call below depends on this session, so the password and
                // iteration count must match those used by write.
                Crypto.openDecrypt(password, 128, dis, Globals.keygenIterationsIntern);

				// The encrypted challenge is kept in Globals.challenge as it was read.
				Globals.challenge = dis.readUTF();
				text = Crypto.decrypt(Globals.challenge);
				// A wrong password that still decrypts without an exception is caught here, and
				// counts as a failed attempt like the others.
				if (!text.equals("challenge")) {
					dis.close();
					Log.e(LOG_TAG, "read challenge failed");
					Globals.logReason = context.getString(R.string.invalidPassword);
					throw new InvalidKeyException(
							context.getString(R.string.invalidPassword));
				}
            } catch (FileNotFoundException e) {
                Globals.logReason = context.getString(R.string.internalError);
                Log.e(LOG_TAG, "read, can't find database", e);
                return false;
            } catch (Exception e) {
				dis.close();
				Globals.logReason = context.getString(R.string.invalidPassword);
				Log.e(LOG_TAG, "read, decrypt exception", e);
				Globals.attempts++;
				if (Globals.maxPasswords - Globals.attempts <= 0
						&& Globals.maxPasswords != 99) {
					Globals.timeLocked = Calendar.getInstance()
							.getTimeInMillis();
				} else {
					Globals.timeLocked = 0;
				}
				// Writes the new attempt count and lock time to the lock file, so they survive a
				// restart.
				setLock(context);
				Globals.logReason = context.getString(R.string.invalidPassword);
				return false;
			}

			// Header fields are read in exactly the order write emits them; any shift would
			// misalign every later field.
			crypText = dis.readUTF();
			Globals.reserved0 = Crypto.decrypt(crypText);
			Globals.reserved1 = Crypto.decrypt(dis.readUTF());
			Globals.reserved2 = Crypto.decrypt(dis.readUTF());
			Globals.reserved3 = Crypto.decrypt(dis.readUTF());
			Globals.reserved4 = Crypto.decrypt(dis.readUTF());
			Globals.reserved5 = Crypto.decrypt(dis.readUTF());
			Globals.reserved6 = Crypto.decrypt(dis.readUTF());
			Globals.reserved7 = Crypto.decrypt(dis.readUTF());
			// installDate
			Globals.installDate = Crypto.decrypt(dis.readUTF());
			// sort order and column
			Globals.sortType = Integer.parseInt(dis.readUTF());
			Globals.sortOrderName = Integer.parseInt(dis.readUTF());
			Globals.sortOrderCreate = Integer.parseInt(dis.readUTF());
			Globals.sortOrderChanged = Integer.parseInt(dis.readUTF());

			// read in number of notes
			Globals.noteCount = Integer.parseInt(dis.readUTF());
			// The old list is cleared only after the header parses. A failure inside the loop
			// leaves the notes read so far in the list.
			Globals.noteList.clear();

			// read in Notes
			for (int i = 0; i < Globals.noteCount; i++) {
				Globals.Notes notes = new Globals.Notes();

				crypText = dis.readUTF();
				notes.title = Crypto.decrypt(crypText);

				// The note body is stored as a decimal length string followed by that many raw
				// encrypted bytes, which are decrypted and then decoded as UTF-8.
				int len = Integer.parseInt(dis.readUTF());
				byte[] CryptBin = new byte[len];
				dis.read(CryptBin, 0, len);
				byte[] tempText = Crypto.decrypt(CryptBin);
				String cryptBinText = new String(tempText, "UTF-8");
				notes.text = cryptBinText;

				// Record fields follow write's order: createDate, changeDate, typeFace, fontSize,
				// extra, reserved1, reserved2.
				notes.createDate = Crypto.decrypt(dis.readUTF());
				notes.changeDate = Crypto.decrypt(dis.readUTF());

				notes.typeFace = Crypto.decrypt(dis.readUTF());
				notes.fontSize = Crypto.decrypt(dis.readUTF());
				notes.extra = Crypto.decrypt(dis.readUTF());
                notes.reserved1 = Crypto.decrypt(dis.readUTF());
                notes.reserved2 = Crypto.decrypt(dis.readUTF());

				Globals.noteList.add(notes);
			}
			dis.close();
		} catch (FileNotFoundException e) {
			Globals.logReason = context.getString(R.string.newNotes);
			Log.e(LOG_TAG, "read", e);
			return true;
		} catch (Exception e) {
            Globals.logReason = context.getString(R.string.errorReadGlobals) + e.getMessage() ;
            Log.e(LOG_TAG, "read", e);
            // The localized reason set just before is replaced by the fixed text "I/O error".
            Globals.logReason = "I/O error";
            return false;
        }
		// A full read resets the attempt count and persists it.
		Globals.attempts = 0;
		setLock(context);
		Log.i(LOG_TAG, "read successfull");
		return true;
	}

	/**
	 * Reads the older Globals.KEYNOTES layout: an integer version, then a Crypto session with key
	 * length 128 and a fixed 1000 iterations. Sort type and order share one string, and records
	 * use a different field order. A missing file returns true with nothing loaded. Failures are
	 * also shown to the user as Toasts.
	 */
	public static boolean legacyRead(Context context) {
		Globals.logReason = context.getString(R.string.success);
		Log.i(LOG_TAG, "read, decrypting data");

		try {
			if (!fileExists(context, Globals.KEYNOTES)) {
				return true;
			}
			if (checkLock(context)) {
				Globals.logReason = context.getString(R.string.notesLocked);
				Log.e(LOG_TAG, "read attempt, notes are locked");
				return false;
			}

			DataInputStream dis = null;
			String crypText;
			String text;

			try {
				// open notes and read content
				dis = new DataInputStream(
						context.openFileInput(Globals.KEYNOTES));

				// read in version
				Globals.version = Integer.parseInt(dis.readUTF());

				// The iteration count here is the literal 1000, not
				// Globals.keygenIterationsIntern, so these files decrypt only with that count.
				Crypto.openDecrypt(Globals.password.getPassword(), 128, dis, 1000);

				Globals.challenge = dis.readUTF();
				text = Crypto.decrypt(Globals.challenge);
				if (!text.equals("challenge")) {
					dis.close();
					Globals.logReason = context.getString(R.string.invalidPassword);
					throw new InvalidKeyException(
							context.getString(R.string.invalidPassword));
				}
			} catch (FileNotFoundException e) {
				Toast toast = Toast.makeText(context,
						context.getString(R.string.internalError),
						Toast.LENGTH_LONG);
				toast.show();
				Log.e(LOG_TAG, "read, can't find database", e);
				return false;
			} catch (Exception e) {
				dis.close();
				Toast toast = Toast.makeText(context,
						context.getString(R.string.invalidPassword),
						Toast.LENGTH_LONG);
				toast.show();
				Log.e(LOG_TAG, "read", e);
				// Attempt counting and lock timing follow the same rule as in read.
				Globals.attempts++;
				if (Globals.maxPasswords - Globals.attempts <= 0
						&& Globals.maxPasswords != 99) {
					Globals.timeLocked = Calendar.getInstance()
							.getTimeInMillis();
				} else {
					Globals.timeLocked = 0;
				}
				setLock(context);
				Globals.logReason = context.getString(R.string.invalidPassword);
				return false;
			}

			// The header has the same reserved and installDate sequence as the current format, but
			// the sort fields differ below.
			crypText = dis.readUTF();
			Globals.reserved0 = Crypto.decrypt(crypText);
			Globals.reserved1 = Crypto.decrypt(dis.readUTF());
			Globals.reserved2 = Crypto.decrypt(dis.readUTF());
			Globals.reserved3 = Crypto.decrypt(dis.readUTF());
			Globals.reserved4 = Crypto.decrypt(dis.readUTF());
			Globals.reserved5 = Crypto.decrypt(dis.readUTF());
			Globals.reserved6 = Crypto.decrypt(dis.readUTF());
			Globals.reserved7 = Crypto.decrypt(dis.readUTF());

			// installDate
			Globals.installDate = Crypto.decrypt(dis.readUTF());

			// sortTypeAndOrder is old format for:
			// sortType and sortOrder
			Globals.sortTypeAndOrder = dis.readUTF();
			// Each character minus 48, the code of '0', gives one digit. Example: "21" yields
			// sortType 2 and legacySortOrder 1. Only the first two characters are used.
			Globals.sortType = Globals.sortTypeAndOrder.charAt(0) - 48;
			Globals.legacySortOrder = Globals.sortTypeAndOrder.charAt(1) - 48;

			// read in number of notes
			Globals.noteCount = Integer.parseInt(dis.readUTF());
			Globals.noteList.clear();

			// read in Notes
			for (int i = 0; i < Globals.noteCount; i++) {
				Globals.Notes notes = new Globals.Notes();

				crypText = dis.readUTF();
				notes.title = Crypto.decrypt(crypText);

				int len = Integer.parseInt(dis.readUTF());
				byte[] CryptBin = new byte[len];
				dis.read(CryptBin, 0, len);
				byte[] tempText = Crypto.decrypt(CryptBin);
				String cryptBinText = new String(tempText, "UTF-8");
				notes.text = cryptBinText;

				// The legacy record order is title, text, createDate, reserved1, changeDate,
				// reserved2, font, extra, which differs from the current layout.
				notes.createDate = Crypto.decrypt(dis.readUTF());
                
				notes.reserved1 = Crypto.decrypt(dis.readUTF());

				notes.changeDate = Crypto.decrypt(dis.readUTF());
                
               	notes.reserved2 = Crypto.decrypt(dis.readUTF());

               	// convert old font format to 3.0 format
   				String tempFont = Crypto.decrypt(dis.readUTF());
   				// Keeps the text before the first ';' as typeFace, e.g. "serif;12" gives "serif".
   				// The stored size is dropped and fontSize is always set to "15".
   				notes.typeFace = tempFont.split(";")[0];
   				notes.fontSize = "15";

				notes.extra = Crypto.decrypt(dis.readUTF());

				Globals.noteList.add(notes);
			}
			dis.close();
		} catch (FileNotFoundException e) {
			Toast toast = Toast.makeText(context,
					context.getString(R.string.newNotes), Toast.LENGTH_LONG);
			toast.show();
			Log.e(LOG_TAG, "read", e);
			return true;
		} catch (Exception e) {
            Toast toast = Toast.makeText(context, context.getString(R.string.errorReadGlobals) + e.getMessage() , Toast.LENGTH_LONG);
            toast.show();
            Log.e(LOG_TAG, "read", e);
            Globals.logReason = "I/O error"; 
            return false;
        }
		// Success resets the attempt count and persists it, as in read.
		Globals.attempts = 0;
		setLock(context);
		Log.i(LOG_TAG, "notes read");
		return true;
	}

	// reads notes stored in the old crypto format
	public static boolean legacyOldRead(Context context) {
		Globals.logReason = context.getString(R.string.success);
		Log.i(LOG_TAG, "old read");
		try {
			if (!fileExists(context, Globals.KEYNOTES)) {
				return true;
			}
			if (checkLock(context)) {
				Globals.logReason = context.getString(R.string.notesLocked);
				return false;
			}

			DataInputStream dis = null;
			String crypText;
			String text;

			try {
				dis = new DataInputStream(
						context.openFileInput(Globals.KEYNOTES));
				// In this layout the challenge precedes the version, so the password is checked
				// before any other field is read.
				Globals.challenge = dis.readUTF();

				text = OldCrypto.decrypt(Globals.password.getPassword(),
						Globals.challenge);
				if (!text.equals("challenge")) {
					dis.close();
					Log.e(LOG_TAG, "old read challenge fail");
					Globals.logReason = context.getString(R.string.invalidPassword);
					throw new InvalidKeyException(
							context.getString(R.string.invalidPassword));
				}
			} catch (Exception e) {
				dis.close();
				Toast toast = Toast.makeText(context,
						context.getString(R.string.invalidPassword),
						Toast.LENGTH_LONG);
				toast.show();
				Globals.attempts++;
				if (Globals.maxPasswords - Globals.attempts <= 0
						&& Globals.maxPasswords != 99) {
					Globals.timeLocked = Calendar.getInstance()
							.getTimeInMillis();
				} else {
					Globals.timeLocked = 0;
				}
				setLock(context);
				Globals.logReason = context.getString(R.string.invalidPassword);
				Log.e(LOG_TAG, "old read", e);
				return false;
			}

			// read in version
			Globals.version = Integer.parseInt(dis.readUTF());

			// Each OldCrypto.decrypt call is given the password again, since this format keeps no
			// decryption state between fields.
			crypText = dis.readUTF();
			Globals.reserved0 = OldCrypto.decrypt(
					Globals.password.getPassword(), crypText);
			crypText = dis.readUTF();
			Globals.reserved1 = OldCrypto.decrypt(
					Globals.password.getPassword(), crypText);
			crypText = dis.readUTF();
			Globals.reserved2 = OldCrypto.decrypt(
					Globals.password.getPassword(), crypText);
			crypText = dis.readUTF();
			Globals.reserved3 = OldCrypto.decrypt(
					Globals.password.getPassword(), crypText);
			crypText = dis.readUTF();
			Globals.reserved4 = OldCrypto.decrypt(
					Globals.password.getPassword(), crypText);
			crypText = dis.readUTF();
			Globals.reserved5 = OldCrypto.decrypt(
					Globals.password.getPassword(), crypText);
			crypText = dis.readUTF();
			Globals.reserved6 = OldCrypto.decrypt(
					Globals.password.getPassword(), crypText);
			crypText = dis.readUTF();
			Globals.reserved7 = OldCrypto.decrypt(
					Globals.password.getPassword(), crypText);

			// installDate
			crypText = dis.readUTF();
			Globals.installDate = OldCrypto.decrypt(
					Globals.password.getPassword(), crypText);

			// sortTypeAndOrder is old format for:
			// sortType and sortOrder
			Globals.sortTypeAndOrder = dis.readUTF();
			Globals.sortType = Globals.sortTypeAndOrder.charAt(0) - 48;
			Globals.legacySortOrder = Globals.sortTypeAndOrder.charAt(1) - 48;

			// read in number of notes
			Globals.noteCount = Integer.parseInt(dis.readUTF());
			Globals.noteList.clear();

			// read in Notes
			for (int i = 0; i < Globals.noteCount; i++) {
				Globals.Notes notes = new Globals.Notes();

				crypText = dis.readUTF();
				notes.title = OldCrypto.decrypt(Globals.password.getPassword(),
						crypText);

				// Same length-prefixed body as the other formats, but decrypted with
				// OldCrypto.binDecrypt.
				int len = Integer.parseInt(dis.readUTF());
				byte[] CryptBin = new byte[len];
				dis.read(CryptBin, 0, len);
				byte[] clear = OldCrypto.binDecrypt(
						Globals.password.getPassword(), CryptBin);
				notes.text = new String(clear, "UTF-8");

				crypText = dis.readUTF();
				notes.createDate = OldCrypto.decrypt(
						Globals.password.getPassword(), crypText);
				crypText = dis.readUTF();
				notes.reserved1 = OldCrypto.decrypt(
						Globals.password.getPassword(), crypText);
				crypText = dis.readUTF();
				notes.changeDate = OldCrypto.decrypt(
						Globals.password.getPassword(), crypText);
                
				crypText = dis.readUTF();
				notes.reserved2 = OldCrypto.decrypt(
						Globals.password.getPassword(), crypText);

				crypText = dis.readUTF();
				
				// convert old font format to 3.0 format
				String tempFont = OldCrypto.decrypt(
						Globals.password.getPassword(), crypText);
				notes.typeFace = tempFont.split(";")[0];
				notes.fontSize = "15";

				crypText = dis.readUTF();
				notes.extra = OldCrypto.decrypt(Globals.password.getPassword(),
						crypText);

				Globals.noteList.add(notes);
			}
			dis.close();
		} catch (FileNotFoundException e) {
			Toast toast = Toast.makeText(context,
					context.getString(R.string.newNotes), Toast.LENGTH_LONG);
			toast.show();
			Log.e(LOG_TAG, "old read", e);
			return true;
		} catch (Exception e) {
            Toast toast = Toast.makeText(context, context.getString(R.string.errorReadGlobals) + e.getMessage(), Toast.LENGTH_LONG);
            toast.show();
            Globals.logReason = "I/O error";
            Log.e(LOG_TAG, "old read", e);
            return false;
        }
		// Success resets and persists the attempt count, as the other readers do.
		Globals.attempts = 0;
		setLock(context);
		Log.e(LOG_TAG, "old read done");
		return true;
	}

	/*
	 * Saves database encrypted with the current password
	 */
	public static boolean write(Context context, String databaseName) {
		return write(context, databaseName, Globals.password.getPassword(),
				false);
	}

	/*
	 * Saves database encrypted, same as write method + writes an empty list
	 * when emptyDatabase is set
	 */
	public static boolean write(Context context, String databaseName,
			String password, boolean emptyDatabase) {
		Log.i(LOG_TAG, "writing data");
		if (password.equals("")) {
			Globals.logReason = "write: Internal error, no password provided";
			Log.i(LOG_TAG, "write: Internal error, no password provided");
			return false;
		}

		int i;
		// Rough size estimate per note: title length plus four times the text length plus 100,
		// then 256 more. Example: a title of 10 chars and text of 1000 chars gives 10 + 4000 + 100
		// + 256 = 4366.
		long availableSpace = 0;
		for (i = 0; i < Globals.noteList.size(); i++) {
			availableSpace += Globals.noteList.get(i).title.length();
			availableSpace += Globals.noteList.get(i).text.length() * 4 + 100;
		}
		availableSpace += 1024 / 4;

		// Below 500000 plus the estimate free on /data, the save is refused. Below 1000000 plus
		// the estimate, it only records a low-storage warning and continues.
		if (Globals.freeSpace("/data") < (500000 + availableSpace)) {
			Globals.logReason = context.getString(R.string.noStorage);
			return false;
		} else if (Globals.freeSpace("/data") < (1000000 + availableSpace)) {
			Globals.logReason = context.getString(R.string.lowStorage);
		}

		try {
			DataOutputStream dos = null;

			try {
				// Rewrites the lock file from the current Globals attempt, hint and lock time
				// before the data is written.
				setLock(context);
				// The notes go to a scratch file first, which replaces the database only once it is
				// complete, so a failed write leaves the saved notes as they were.
				dos = new DataOutputStream(context.openFileOutput("tmp_" + databaseName,
						Context.MODE_PRIVATE));

				// The version is written in plain text so read can compare it before decrypting
				// anything.
				dos.writeUTF(Globals.stringVersion); // store version as string

				if (password.length() == 0)
					Crypto.openEncrypt(Globals.password.getPassword(), 128,
							dos, Globals.keygenIterationsIntern);
				else
					Crypto.openEncrypt(password, 128, dos,
							Globals.keygenIterationsIntern);

				// The challenge is the first encrypted field; read decrypts it to detect a wrong
				// password before trusting the rest.
				String CrypText = Crypto.encrypt("challenge");
				dos.writeUTF(CrypText);

				CrypText = Crypto.encrypt(Globals.reserved0);
				dos.writeUTF(CrypText);
				CrypText = Crypto.encrypt(Globals.reserved1);
				dos.writeUTF(CrypText);
				CrypText = Crypto.encrypt(Globals.reserved2);
				dos.writeUTF(CrypText);
				CrypText = Crypto.encrypt(Globals.reserved3);
				dos.writeUTF(CrypText);
				CrypText = Crypto.encrypt(Globals.reserved4);
				dos.writeUTF(CrypText);
				CrypText = Crypto.encrypt(Globals.reserved5);
				dos.writeUTF(CrypText);
				CrypText = Crypto.encrypt(Globals.reserved6);
				dos.writeUTF(CrypText);
				CrypText = Crypto.encrypt(Globals.reserved7);
				dos.writeUTF(CrypText);
				// installDate
				CrypText = Crypto.encrypt(Globals.installDate);
				dos.writeUTF(CrypText);

				// sort order and column
				dos.writeUTF(Integer.toString(Globals.sortType));
				dos.writeUTF(Integer.toString(Globals.sortOrderName));
				dos.writeUTF(Integer.toString(Globals.sortOrderCreate));
				dos.writeUTF(Integer.toString(Globals.sortOrderChanged));

				// write number of notes
				int numberOfItems;
				if (emptyDatabase) {
					numberOfItems = 0;
				} else {
					numberOfItems = Globals.noteList.size();
				}
				dos.writeUTF(Integer.toString(numberOfItems));

				// write the actual data
				for (i = 0; i < numberOfItems; i++) {
					CrypText = Crypto.encrypt(Globals.noteList.get(i).title);
					dos.writeUTF(CrypText);

					// Text is written as a decimal length string followed by the raw encrypted
					// bytes, because its encrypted form is binary rather than a UTF string.
					byte[] CryptBin = Crypto.encrypt(Globals.noteList.get(i).text
							.getBytes());
					int len = CryptBin.length;
					dos.writeUTF(Integer.toString(len));
					dos.write(CryptBin);

					CrypText = Crypto.encrypt(Globals.noteList.get(i).createDate);
					dos.writeUTF(CrypText);
					CrypText = Crypto.encrypt(Globals.noteList.get(i).changeDate);
					dos.writeUTF(CrypText);

					CrypText = Crypto.encrypt(Globals.noteList.get(i).typeFace);
					dos.writeUTF(CrypText);
					CrypText = Crypto.encrypt(Globals.noteList.get(i).fontSize);
					dos.writeUTF(CrypText);
					CrypText = Crypto.encrypt(Globals.noteList.get(i).extra);
					dos.writeUTF(CrypText);
					CrypText = Crypto.encrypt(Globals.noteList.get(i).reserved1);
					dos.writeUTF(CrypText);
					CrypText = Crypto.encrypt(Globals.noteList.get(i).reserved2);
					dos.writeUTF(CrypText);

				}
			} catch (IOException e) {
				Globals.logReason = context.getString(R.string.errorWriteGlobals) + e;
				dos.close();
				Log.e(LOG_TAG, "write", e);
				Crypto.closeEncrypt();
				return false;
			}
			// The session is closed before the stream, then the complete temporary file is renamed
			// over the database.
			Crypto.closeEncrypt();
			dos.close();
			// A failed rename is turned into an IOException so the outer catch reports it and
			// returns false.
			if (!context.getFileStreamPath("tmp_" + databaseName).renameTo(context.getFileStreamPath(databaseName))) {
				throw new IOException("can't replace " + databaseName);
			}
		} catch (Exception e) {
			Globals.logReason = context.getString(R.string.errorWriteGlobals);
			Log.e(LOG_TAG, "write", e);
			Crypto.closeEncrypt();
			return false;
		}
		Log.i(LOG_TAG, "write successfull");
		Crypto.closeEncrypt();
		return true;
	}

	// Exports the notes as an encrypted backup zip with checksum
	public static boolean export(Context context, String file,
			String path, String backupPassword, int keyLength) {
		String CrypText;
		String dataFile = path + File.separator + Globals.DATA_FILENAME;
		String sha1File = path + File.separator + Globals.SHA1_FILENAME;
		String outputFile = path + File.separator + file + Globals.ZIP_EXTENSION;
		Log.i(LOG_TAG, "exportDb " + outputFile);

		// check storage to avoid running out in middle of backup
		long availableSpace = 0;
		int i;
		for (i = 0; i < Globals.noteList.size(); i++) {
			availableSpace += Globals.noteList.get(i).title.length();
			availableSpace += Globals.noteList.get(i).text.length() * 4 + 100;
		}
		availableSpace += 1024 / 4;
		// The estimate is doubled because the data file and the zip made from it exist together
		// until cleanup.
		availableSpace = availableSpace * 2;

		// Same thresholds as write, but checked on external storage, where the backup files go.
		if (Globals.freeSpace(Environment.getExternalStorageDirectory()
				.getPath()) < (500000 + availableSpace)) {
			Globals.logReason = context.getString(R.string.noStorage);
			return false;
		} else if (Globals.freeSpace(Environment.getExternalStorageDirectory()
				.getPath()) < (1000000 + availableSpace)) {
			Globals.logReason = context.getString(R.string.lowStorage);
		}

		FileOutputStream DataOut = null;
		DataOutputStream DataOut2 = null;
		try {
			DataOut = new FileOutputStream(dataFile);
			DataOut2 = new DataOutputStream(DataOut);

			// write version
			DataOut2.writeUTF(Globals.stringVersion);

			// write keyLength
			DataOut2.writeUTF(String.valueOf(keyLength));

			// Initialize encrypter
			Crypto.openEncrypt(backupPassword, keyLength, DataOut2, Globals.keygenIterationsExtern);

			CrypText = Crypto.encrypt("challenge");
			DataOut2.writeUTF(CrypText);

			// write encrypted data
			CrypText = Crypto.encrypt(Globals.AppType);
			DataOut2.writeUTF(CrypText);

			CrypText = Crypto.encrypt(Globals.installDate);
			DataOut2.writeUTF(CrypText);

			// sort order and column
			DataOut2.writeUTF(Integer.toString(Globals.sortType));
			DataOut2.writeUTF(Integer.toString(Globals.sortOrderName));
			DataOut2.writeUTF(Integer.toString(Globals.sortOrderCreate));
			DataOut2.writeUTF(Integer.toString(Globals.sortOrderChanged));

			// write number of Notes
			DataOut2.writeUTF(Integer.toString(Globals.noteList.size()));

			// write the actual data
			for (i = 0; i < Globals.noteList.size(); i++) {
				CrypText = Crypto.encrypt(Globals.noteList.get(i).title);
				DataOut2.writeUTF(CrypText);

				byte[] CryptBin = Crypto.encrypt(Globals.noteList.get(i).text
						.getBytes());
				int len = CryptBin.length;
				DataOut2.writeUTF(Integer.toString(len));
				DataOut2.write(CryptBin);

				CrypText = Crypto.encrypt(Globals.noteList.get(i).createDate);
				DataOut2.writeUTF(CrypText);
				CrypText = Crypto.encrypt(Globals.noteList.get(i).changeDate);
				DataOut2.writeUTF(CrypText);

				CrypText = Crypto.encrypt(Globals.noteList.get(i).typeFace);
				DataOut2.writeUTF(CrypText);
				CrypText = Crypto.encrypt(Globals.noteList.get(i).fontSize);
				DataOut2.writeUTF(CrypText);
				CrypText = Crypto.encrypt(Globals.noteList.get(i).extra);
				DataOut2.writeUTF(CrypText);
				CrypText = Crypto.encrypt(Globals.noteList.get(i).reserved1);
				DataOut2.writeUTF(CrypText);
				CrypText = Crypto.encrypt(Globals.noteList.get(i).reserved2);
				DataOut2.writeUTF(CrypText);
			}

		} catch (Exception e) {
			Globals.logReason = context.getString(R.string.errorWriteBackup);
			Log.e(LOG_TAG, "exportDb", e);
			try {
				DataOut2.close();
				DataOut.close();
				File f = new File(dataFile);
				f.delete();
			} catch (Exception e1) {
				Globals.logReason = context.getString(R.string.errorWriteBackup) + e1;
				Log.e(LOG_TAG, "exportDb", e1);
				File f = new File(dataFile);
				f.delete();
				Crypto.closeEncrypt();
				return false;
			}
			Crypto.closeEncrypt();
			return false;
		}
		// clean up
		try {
			// Streams are closed before the checksum is computed, so the hash covers every byte on
			// disk.
			Crypto.closeEncrypt();
			DataOut2.close();
			DataOut.close();
		} catch (Exception e) {
			Globals.logReason = context.getString(R.string.errorWriteBackup) + e;
			Log.e(LOG_TAG, "exportDb", e);
			File f = new File(dataFile);
			f.delete();
			Crypto.closeEncrypt();
			return false;
		}

		try {
			// write checksum for dataFile
			String shaChecksum = checkSha1(dataFile);
			FileOutputStream sha1Out = new FileOutputStream(sha1File);
			DataOutputStream sha1Out2 = new DataOutputStream(sha1Out);
			sha1Out2.writeUTF(shaChecksum);
			sha1Out2.close();
			sha1Out.close();
		} catch (Exception e) {
			Globals.logReason = context.getString(R.string.errorWriteChecksum);
			Log.e(LOG_TAG, "exportDb", e);
			File f = new File(sha1File);
			f.delete();
			f = new File(dataFile);
			f.delete();
			Crypto.closeEncrypt();
			return false;
		}

		// create zipfile with keynotes.data and keynotes.sha1
		try {
			// The zip holds exactly the data file and the checksum file.
			Zip.zipFiles(dataFile, sha1File, outputFile);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "exportDb", e);
			Crypto.closeEncrypt();
			return false;
		}

		// delete now obsolete data files
		File f = new File(dataFile);
		f.delete();
		f = new File(sha1File);
		f.delete();
		Crypto.closeEncrypt();
		Log.i(LOG_TAG, "exportDb successfull");

		return true;
	}

	/**
	 * Input stream from an inner application file.
	 */
	public static byte[] readBytes(String file) throws IOException {

		DataInputStream dis = null;
		byte[] data = null;
		try {
			long l = new File(Globals.context.getFilesDir().getAbsolutePath()
					+ "/" + file).length();
			dis = new DataInputStream(Globals.context.openFileInput(file));
            data = new byte[(int) l];
			dis.readFully(data);
    	} catch (Exception e) {
    		return null;
    	} finally {
			if (dis != null) {
				dis.close();
			}
		}
		return data;
	}

	/**
	 * Writes bytes to an inner application file.
	 */
	public static void writeBytes(String file, byte[] data)
			throws IOException {
		// Writes the bytes to a private app file in MODE_PRIVATE, replacing any earlier content.
		DataOutputStream fos = new DataOutputStream(
				Globals.context.openFileOutput(file, Context.MODE_PRIVATE));
		fos.write(data);
		fos.close();

	}

	/***************************************************************************
	 * Main support function (generating checksum) * All general purpose and not
	 * specific to KeyNotes * *
	 **************************************************************************/

	// Check Sha1 (SecureHashAlgo)
	private static String checkSha1(String fileName)
			throws NoSuchAlgorithmException, IOException {
		byte[] dataBytes = new byte[1024];
		int nread = 0;

		MessageDigest md = MessageDigest.getInstance("SHA1");
		FileInputStream fis = new FileInputStream(fileName);
		while ((nread = fis.read(dataBytes)) != -1) {
			md.update(dataBytes, 0, nread);
		}
		;
		byte[] mdbytes = md.digest();

		// convert the byte to hex
		StringBuilder sb = new StringBuilder("");
		for (int i = 0; i < mdbytes.length; i++) {
			// Adding 0x100 and dropping the first character pads each byte to two digits. Example:
			// 0x0a gives 10 + 256 = 266, which is "10a" in hex, so "0a" is kept.
			sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16)
					.substring(1));
		}
		fis.close();
		return sb.toString();
	}

	/***************************************************************************
	 * password attempts lock support (checklock) * *
	 **************************************************************************/

	private static boolean checkLock(Context context) {

		try {
			DataInputStream dis = new DataInputStream(
					context.openFileInput(Globals.CHECKLOCK));
			Globals.attempts = Integer.parseInt(dis.readUTF());
			Globals.hint = dis.readUTF();
			Globals.timeLocked = Long.parseLong(dis.readUTF());
			dis.close();
			// check if time passed already
			int elapsed = timeDifference(Globals.timeLocked, Calendar
					.getInstance().getTimeInMillis());
			if (Globals.timeLocked > 0) {
				// Example: locked 30 minutes ago with autoUnlock 20, so attempts and timeLocked
				// drop to 0 and the check below passes. This reset stays in memory until setLock
				// writes it.
				if (Globals.autoUnlock > 0 && elapsed >= Globals.autoUnlock) {
					Globals.attempts = 0;
					Globals.timeLocked = 0;
				}
			}

		} catch (FileNotFoundException e) {
			Log.i(LOG_TAG, "checkLock firsttime", e);
			return false; // we have no lock (firsttime)
		} catch (EOFException e) {
			Log.i(LOG_TAG, "checkLock nohint", e);
			return false; // we have no lock but hint file is inavailable
		} catch (IOException e) {
			Globals.logReason = context.getString(R.string.corruptLock) + e;
			Log.e(LOG_TAG, "checklock, lockfile corrupt.");
			return true;
		}

		if (Globals.attempts >= Globals.maxPasswords) {
			Log.e(LOG_TAG, "checkLock too many attempts");
			return true;
		} else {
			Log.i(LOG_TAG, "lock checked: free");
			return false;
		}
	}

	/**
	 * Writes attempts, hint and timeLocked as strings, in the order checkLock reads them back. A
	 * null hint is replaced by the noHint text first, so writeUTF always gets a value. The result
	 * is true on both paths; a write failure is reported only through logReason.
	 */
	private static boolean setLock(Context context) {
		DataOutputStream dos = null;

		try {
			dos = new DataOutputStream(context.openFileOutput(
					Globals.CHECKLOCK, Context.MODE_PRIVATE));
			dos.writeUTF(Integer.toString(Globals.attempts));
			if (Globals.hint == null) {
				Globals.hint = context.getString(R.string.noHint);
				Log.e(LOG_TAG, "setLock hint==null");
			}
			dos.writeUTF(Globals.hint);
			dos.writeUTF(Long.toString(Globals.timeLocked));
			dos.close();
		} catch (IOException e) {
			Globals.logReason = context.getString(R.string.errorWriteLock) + e;
			Log.e(LOG_TAG, "setLock", e);
			return true;
		}
		Log.i(LOG_TAG, "lock set");
		return true;
	}

	// Calculate and return timespan in minutes
	private static int timeDifference(long timestampOld, long timestampNew) {
		return (int) ((timestampNew - timestampOld) / 1000 / 60);
	}

	/**
	 * Deletes the database and lock files through both File.delete and Context.deleteFile. Each
	 * call that deletes nothing adds to an error count, which is only logged. The in-memory list
	 * is then replaced with an empty one. Globals.KEYNOTES is not removed here.
	 */
	static void reset(Context context) {
        int errors = 0;
		File f = context.getFileStreamPath(Globals.databaseName);
		if (!f.delete()) {
            errors++;
        }
        if (!context.deleteFile(Globals.databaseName)) {
            errors++;
        }
		f = context.getFileStreamPath(Globals.CHECKLOCK);
		if (!f.delete()) {
            errors++;
        }
        if (!context.deleteFile(Globals.CHECKLOCK))  {
            errors++;
        }

		Globals.noteList = new ArrayList<Globals.Notes>();

        Log.i(LOG_TAG,"list reset, errors: " + errors);
	}

	// Check if name argument exists
	static boolean fileExists(Context context, String name) {
		if (name != null) {
			File f = context.getFileStreamPath(name);
			if (f.exists()) {
				return true;
			} else {
				Log.i(LOG_TAG, "isNew");
			}
		}
		return false;
	}

    // Check DB file version
    public static String getVersion(Context context){
		String version;
		try {
			if (fileExists(context, Globals.databaseName)){
				return "3.0";
			}
			DataInputStream dis = new DataInputStream(context.openFileInput(Globals.KEYNOTES));
			try {
				version = String.valueOf(Integer.parseInt(dis.readUTF()));
			} catch (NumberFormatException e){
				version = String.valueOf(dis.readUTF());
			}
    		dis.close();
    	} catch (IOException e) {
    		Log.e(LOG_TAG, "getVersion", e);
    		e.printStackTrace();
    		return "0";
    	}
    	return version;
    }

}
