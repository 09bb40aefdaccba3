/*
 * Static helpers for file work: copying and saving files, reading text or raw bytes, wrapping data
 * in typed backup records, loading firmware images, and a 16-bit checksum. Board file reads and
 * writes run on a new thread per call and report through listener callbacks rather than return
 * values. The copy, save and text-read methods catch any failure and rethrow a plain Exception
 * that keeps only the cause's message plus the path or an error note.
 */
package sbgc.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.MessageFormat;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import sbgc.object.BackupData;
import sbgc.object.BoardInfo;
import sbgc.service.SerialCommandDispatcher;
import sbgc.service.SerialCommandProcessor;
import sbgc.service.upgrade.IProgressListener;
import sbgc.service.upgrade.VersionImpl;
import sbgc.utils.intelhex.Converter;

import callalin.CallaLinApp;

public class FileUtil {
	/**
	 * Messages are logged under the SerialCommandDispatcher logger name.
	 */
	final static Logger logger = Logger.getLogger(SerialCommandDispatcher.class.getName());

	public static final int BUFFER_SIZE = 1024;
		
	// Copy data from source to destination
	public static void move(String source, String destination) throws Exception {
		// Copies rather than moves: the source stays in place and an existing destination is
		// overwritten. A missing source and any read or write failure end in one Exception naming
		// both paths.
		try {
			File sourceFile = new File(source);
			if(!sourceFile.exists()) {
				throw new Exception("File \"" + source + "\" doesn't exist!");
			}
			byte tmp[] = new byte[BUFFER_SIZE];
			FileInputStream fis = new FileInputStream(sourceFile);
					
			try {
				FileOutputStream fos = new FileOutputStream(destination);
			
				try {
					int read = 0;
					// Move data from source stream to destination 
					while((read = fis.read(tmp, 0, BUFFER_SIZE)) > 0) {
						fos.write(tmp, 0, read);
					}
				} finally {
					// Close destination stream
					fos.close();
				}			
			} finally {
				// Close source stream
				fis.close();
			}
		} catch(Exception e) {
			throw new Exception(MessageFormat.format("Error moving file from \"{0}\" to \"{1}\": ", source, destination) + e.getMessage());
		}
	}

	// Save data to a text file
	public static void save(String file, StringBuffer content) throws Exception {
		save(file, content.toString());
	}

	// Save data to a text file
	public static void save(String file, String content) throws Exception {
		// FileWriter uses the platform default charset and replaces an existing file.
		try {
			// Create new output stream
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(file))); 
			try {
				// Write data
				out.write(content);
			} finally {
				out.close();
			}
	    } catch(Exception e) {
	    	throw new Exception(e.getMessage() + "\n> Error saving file!");
	    }
	}

	// Save data to a binary file
	public static void save(String file, byte[] content) throws Exception {
		try {
			// Create new output stream
			FileOutputStream out = new FileOutputStream(new File(file)); 
			try {
				// Write data
				out.write(content);
			} finally {
				out.close();
			}
	    } catch(Exception e) {
	    	throw new Exception(e.getMessage() + "\n> Error saving file!");
	    }
	}

	// Save data to a binary file
	public static void save(String file, ByteArrayOutputStream content) throws Exception {
		try {
			// Create new output stream
			FileOutputStream out = new FileOutputStream(new File(file));
			try {
				// Write data to file
				content.writeTo(out);
			} finally {
				out.close();
			}
	    } catch(Exception e) {
	    	throw new Exception(e.getMessage() + "\n> Error saving file!");
	    }
	}

	public static StringBuffer read(String file) throws Exception {
		// Lines are joined with \n, so \r\n endings become \n and a trailing line break is
		// dropped. An empty file gives an empty buffer.
		try {
			StringBuffer content = new StringBuffer();
			// Create new input stream
			BufferedReader in = new BufferedReader(new FileReader(new File(file))); 
			try {
				String line = null;
	
				while((line = in.readLine()) != null) {
					if(content.length() > 0) content.append("\n");
					content.append(line);					
				}
			} finally {
				// Close input stream
				in.close();
			}
			
			return content;
		} catch (Exception e) {
		  throw new Exception("Error reading file \'" + file + "\': " + e.getMessage());
		}
		
	}
	
	public static byte[] readBytes(File f) throws Exception {
		// The buffer is sized from the file length and one read must fill it, or this throws. An
		// empty file yields an empty array. The same exception is logged and rethrown, and the
		// stream is closed either way.
		byte[] buf = new byte[(int)f.length()];
		FileInputStream in = null;		
		try {
			in = new FileInputStream(f);
			if(in.read(buf) != buf.length) {
				throw new Exception("Can't read " + buf.length + " bytes!");
			}
			return buf;
		} catch (Exception e) {
			logger.error(e);
			throw e;
		} finally {
			if(in != null) {
				in.close();
			}
		}
	}
	
	/**
	 * Each code is also the index of its label in BACKUP_DATA_TYPE_NAMES. getDataTypeName never
	 * returns slot 0.
	 */
	public static final int BACKUP_DATA_EEPROM_IMAGE   = 1;
	public static final int BACKUP_DATA_IMU_CALIB       = 2;
	public static final int BACKUP_DATA_MOTOR_CALIB     = 3;

	public static final String[] BACKUP_DATA_TYPE_NAMES = {
		"Undefined", 
		"EEPROM backup", 
		"IMU calibrations", 
		"Motor non-linearities calibration"
	};

	public static void saveBackupData(int dataType, File f, byte[] data) throws Exception {
		// Stamps the record with the format version and with the firmware and board versions from
		// BoardInfo.getBoardInfo().
		BackupData d = new BackupData();
		d.formatVer = BackupData.FORMAT_VER;
		d.type = dataType;
		d.frwVer = BoardInfo.getBoardInfo().getFrwVer();
		d.boardVer = BoardInfo.getBoardInfo().boardVer;
		d.data = data;
		d.saveToFile(f);
	}
	
	public static String getDataTypeName(int type) {
		// Only 1 to 3 pass, so 2 gives "IMU calibrations" while 0 or 7 give "unknown (0)" or
		// "unknown (7)".
		if(type > 0 && type < BACKUP_DATA_TYPE_NAMES.length) {
			return BACKUP_DATA_TYPE_NAMES[type];
		} else {
			return "unknown (" + type + ")";
		}
	}
	
	public static BackupData readBackupData(int dataType, File f) throws Exception {
		BackupData d = BackupData.readFromFile(f);
		if(d.type != dataType) {
			throw new Exception("Selected file contains different type of data: \"" + getDataTypeName(d.type) 
					+ "\", required: \"" + getDataTypeName(dataType) + "\"");
		}
		BoardInfo boardInfo = BoardInfo.getBoardInfo();
		// EEPROM images skip the firmware check, as does absent board info. For other types a
		// version mismatch asks the user, and declining returns null, so callers must handle null.
		if(dataType != BACKUP_DATA_EEPROM_IMAGE && boardInfo != null && boardInfo.getFrwVer() != d.frwVer) {
			if(JOptionPane.showConfirmDialog(CallaLinApp.mainView.getFrame(), 
					CallaLinApp.getResourceMap().getString("confirm.restore_EEPROM.firmware_ver_mismatch", 
							new VersionImpl(d.frwVer).toString()), 
					CallaLinApp.getResourceMap().getString("messageDialog.confirm.title"), 
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return null;
			}
		}
		return d;
	}

	/**
	 * Each call starts its own thread; the lock only covers starting it. The sound is loaded from
	 * /callalin/resources/, and errors are printed, not thrown.
	 */
	public static synchronized void playSound(final String resourceFilename) {
		new Thread(new Runnable() {
		  public void run() {
		    try {
		      Clip clip = AudioSystem.getClip();
		      AudioInputStream inputStream = AudioSystem.getAudioInputStream(
		        new BufferedInputStream(
		        		CallaLinApp.class.getResourceAsStream(
		            "/callalin/resources/" + resourceFilename)));
		      clip.open(inputStream);
		      // Clip.open has already loaded the audio, so the stream can be closed here.
		      inputStream.close();
		      // The clip is released once it has played.
		      clip.addLineListener(ev -> { if (ev.getType() == LineEvent.Type.STOP) clip.close(); });
		      clip.start(); 
		    } catch (Exception e) {
		      e.printStackTrace();
		    }
		  }
		}).start();
	}

	public static void readFileFromBoard(final int fileId, IProgressListener _progressListener, final IBoardFileReaderWriterListener fileListener) {		
		final IProgressListener progressListener = _progressListener != null? _progressListener: CallaLinApp.mainView;
		
		new Thread(new Runnable() {
			
			public void run() {			
				// This runs on the new thread, so all listener calls happen there rather than on
				// the caller's thread. Progress always finishes in finally, and a failure goes to
				// onError with the exception text instead of being thrown.
				progressListener.onProgressStart(CallaLinApp.getResourceMap().getString("progress.reading_file_board"), false);
				try {
					byte[] data = SerialCommandProcessor.readFile(fileId, progressListener);
					fileListener.onFileRead(fileId, data);
				} catch (Exception e) {
					Logger.getLogger(getClass()).error(e.toString());
					fileListener.onError(fileId, e.toString());
				} finally {
					progressListener.onProgressFinish(true);
				}
			}
		}).start();
	}

	public static void writeFileToBoard(final int fileId, final byte[] data, IProgressListener _progressListener, final IBoardFileReaderWriterListener fileListener) {		
		final IProgressListener progressListener = _progressListener != null? _progressListener: CallaLinApp.mainView;
		
		new Thread(new Runnable() {
			
			public void run() {			
				// Mirrors the read path: onFileWritten on success, onError on failure,
				// onProgressFinish(true) in every case.
				progressListener.onProgressStart(CallaLinApp.getResourceMap().getString("progress.writing_file_board"), false);
				try {
					SerialCommandProcessor.writeFile(fileId, data, progressListener);
					fileListener.onFileWritten(fileId);
				} catch (Exception e) {
					Logger.getLogger(getClass()).error(e.toString());
					fileListener.onError(fileId, e.toString());
				} finally {
					progressListener.onProgressFinish(true);
				}
			}
		}).start();
	}	

	public static int crc16_sbgc32(byte[] buf, int pos, int len) throws Exception {
	    return crc16_update(buf, pos, len, crc16_init());
	}

	public static int crc16_init() {
	    return 0x0000;
	}	

	public static int crc16_update(byte[] buf, int pos, int len, int crc) throws Exception {
		// Each byte is fed least significant bit first. When the data bit differs from the CRC's
		// top bit, the shifted CRC is XORed with 0x8005. For byte 0x01 from 0, the first two bits
		// give 0x8005, then 0x800F. The running crc is the only state, so data can be fed in
		// pieces by passing the last result back in. pos+len must stay within buf.
		final int poly = 0x8005;
		for(int idx=0 ; idx < len; idx++) {
	        for(int shift_register=0x01; shift_register <= 0xFF; shift_register <<= 1) {
            	int data_bit = (buf[pos+idx] & shift_register) > 0 ? 1 : 0;
            	int crc_bit = crc>>15;
            	// Shift CRC to the left by 1
            	crc <<= 1;
            	// Keeps 16 bits so crc>>15 reads only the top bit on the next step.
            	crc &= 0xFFFF;
            	if(data_bit != crc_bit) crc ^= poly;
	        }
		}	
	    return crc;
	}
	
	public static byte[] readFirmwareFromFile(File firmware, int startAddress) throws Exception {
		if(firmware == null) throw new IllegalArgumentException("Firmware file parameter should not be null!");			
		byte[] data = null;
	
		// The extension picks the format, ignoring case. Only the HEX converter gets startAddress,
		// so .bin files ignore it, and other extensions are refused.
		if(firmware.getName().toLowerCase().endsWith(".hex") ) {
			data = (new Converter((short)0xFF, startAddress)).convert(firmware);
		} else if(firmware.getName().toLowerCase().endsWith(".bin") ) {
			data = readBytes(firmware);
		} else {
			throw new IllegalArgumentException("Unsupported file format: " + firmware.getName());
		}
	
		return data;
	}
	
	public static void createDirIfNotExists(String dirPath) throws Exception {
		File dir = new File(dirPath);
		// mkdir creates only the last path element, so a missing parent makes this throw. An
		// existing path of any kind, even a file, passes.
		if(!dir.exists()) {
			if(!dir.mkdir()) throw new Exception("Failed to create directory " + dirPath);
		}
	}
	
}
