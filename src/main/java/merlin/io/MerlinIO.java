package merlin.io;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.data.MerlinData;

import thunderheadeng.util.CancelledException;
import thunderheadeng.util.IWarning;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.WarningReport;

public class MerlinIO {
	/** Enumeration of all versions of the file format.  Some versions carry a release
	 * version string. */
	@SuppressWarnings("unused")
	public enum Version {
		VER_ALPHA (0),
		VER_0001,
		VER_0002,
		VER_0003,
		VER_0004,
		VER_0005,
		VER_0006,
		VER_0007,
		VER_0008,
		VER_0009("2009.1.0408"),
		VER_0010,
		VER_0011,
		VER_0012("2009.2.1018"),
		VER_0013("Internal"),
		VER_0014("Internal"),
		VER_0015,
		VER_0016("up to 2011.0.0214 (Beta)"),
		VER_0017,
		VER_0018("up through 2011.0.0419 (Beta)"),
		VER_0019,
		VER_0020,
		VER_0021,
		VER_0022,
		VER_0023,
		VER_0024,
		VER_0025,
		VER_0026("2012.1.0802"),
		VER_0027,
		VER_0028,
		VER_0029,
		VER_0030("2013.1.0730"),
		VER_0031,
		VER_0032("2013.1.1011"),
		VER_0033,
		VER_0100,
		VER_0101,
		VER_0102,
		VER_0103,
		VER_0104,
		VER_0105,
		VER_0106,
		VER_0107,
		VER_0108,
		VER_0109,
		VER_0110,
		VER_0111,
		VER_0112,
		VER_0113,
		VER_0114,
		VER_0115,
		VER_0116,
		VER_0117,
		VER_0118,
		VER_0119,
		VER_0120,
		VER_0121,
		VER_0122,
		VER_0123,
		VER_0124,
		VER_0125,
		VER_0126,
		VER_0127,
		VER_0128,
		VER_0129,
		VER_0130,
		VER_0131,
		VER_0132,
		VER_0133,
		VER_0134,
		VER_0135,
		VER_0136,
		VER_0137,
		VER_0138,
		VER_0139,
		VER_0140,
		VER_0141,
		VER_0142,
		VER_0143,
		VER_0144,
		VER_0145,
		VER_0146,
		VER_0147,
		VER_0148,
		VER_0149,
		VER_0150,
		VER_0151,
		VER_0152,
		VER_0153,
		VER_0154,
		VER_0155,
		VER_0156,
		VER_0157,
		VER_0158,
		VER_0159,
		VER_0160,
		VER_0161,
		VER_0162,
		VER_0163,
		VER_0164,
		VER_0165,
		VER_0166,
		VER_0167,
		VER_0168,
		VER_0169,
		VER_0170,
		VER_171,
		VER_0172,
		VER_0173,
		VER_0174("2024.2.1120"),
		VER_0175,
		VER_0176,
		VER_0177,
		VER_0178;
			

		public final String version;
		public final int num;
		
		/** Constructor for versions without a version string.  The number is taken
		 * from the name, which must end in a numeric sequence. */
		Version() throws InvalidParameterException { this(null,null); }
		/** Constructor for versions with a fixed version number. */
		Version(Integer num) { this(null,num); }
		/** Constructor for versions with a version string. */
		Version(String version) throws InvalidParameterException { this(version,null); }
		private Version(String version, Integer num) {
			this.version = version;
			this.num = (num != null ? num : parseNum(name()));
		}
		/** Parses the trailing number at the end of the provided string.  The numeric
		 * part must be at the end and may be preceded by non-digit characters. */
		private static int parseNum(String name) throws InvalidParameterException {
			int idBegin = name.length();
			for( int m=idBegin-1; m >= 0; --m ) {
				char ch = name.charAt(m);
				if( !Character.isDigit(ch) ) {
					idBegin = m+1;
					break;
				}
			}
			if( idBegin >= name.length() )
				throw new InvalidParameterException();  // i.e. no digits found at end
			return Integer.parseInt( name.substring(idBegin) );
		}
		
		/** Gets the latest (current) version of the file format
		 * as an enumeration. */
		public static Version curr() { return values()[values().length-1]; }
		
		/** Returns true if this is an earlier version than the provided
		 * version. */
		public boolean isPrior( Version version ) { return num < version.num; }
		/** Returns true if this is an earlier version than the provided
		 * version. */
		public boolean isPrior( int version ) { return num < version; }
		/** Returns true if this is the same version value as the provided
		 * version. */
		public boolean isVersion( Version version ) { return num == version.num; }
		/** Returns true if this is the same version value as the provided
		 * version. */
		public boolean isVersion( int version ) { return num == version; }
		/** Returns true if this is a later version than the provided
		 * version. */
		public boolean isLater( Version version ) { return num > version.num; }
		/** Returns true if this is a later version than the provided
		 * version. */
		public boolean isLater( int version ) { return num > version; }
		
		/** Gets the version corresponding to the provided number, or null for
		 * no match. */
		public static Version getVersion( int num ) {
			for( Version ver : values() )
				if( ver.num == num )
					return ver;
			return null;
		}
	}
	public static final int FS_OPTIONS = 3;

	/** Data version written into the file header after the format version. */
	public static final int TECI_VERSION = 19;	

	/** Tracks whether the topology had to be reset while opening a file. */
	private boolean d_topologyResetNeeded = false;
	
	public boolean isTopologyResetNeeded() {
		return d_topologyResetNeeded;
	}
	
	public static void writeModel( String filename, MerlinData md ) throws IOException {
		try (MerlinOOS oos = new MerlinOOS(new BufferedOutputStream(new FileOutputStream(filename)))) {
			oos.writeModel(md);
		}
	}
	
	public static class OpenResult {
		public final MerlinData data;
		public final WarningReport<? extends IWarning> warnings;
		public OpenResult( MerlinData data, WarningReport<? extends IWarning> warnings ) {
			this.data = data; this.warnings = warnings;
		}
	}
	
	public static class BadVersionException extends Exception {
		private static final long serialVersionUID = 1L;
		public final boolean tooNew;
		public BadVersionException( String msg, boolean tooNew ) {
			super(msg); this.tooNew = tooNew;
		}
	}
	
	/** Loads a model file.  This method first determines whether the file version can be
	 * opened.  If the file is newer than this version, the user is asked whether to try
	 * opening it anyway.  If the file version is too old or too new to open, a message as
	 * to why is provided. */
	public OpenResult openModel( Component parent, String filename, BiConsumer<TaskProgress,Runnable> runValidationTask, MerlinOIS.DecisionMaker decisions )
			throws IOException, CancelledException, BadVersionException {
		MerlinOIS ois = null;
		try {
			// open with our object input stream class
			File file = new File(filename);
			FileInputStream fis = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fis);
			try {
				ois = new MerlinOIS( bis, false, filename, runValidationTask );
			}
			catch( Throwable t ) {
				fis.close();
				throw t;
			}
			
			// validate version
			if( !ois.canOpenVersion() ) {
				String msg = String.format(
	        			Intl.intl("The file was made with an old version of %s."),"Pathfinder");
				throw new BadVersionException( msg, false );
			}
			if( ois.isNewer() ) {
				int option = JOptionPane.showConfirmDialog( parent,
	        			String.format(
	        					Intl.intl("This file was created with %s, which is newer\n" +
	        							"than this version.  Would you like to try to open it anyway?\n" +
	        							"NOTE: Some newer features may be lost if the file is resaved."),
	        					"Pathfinder " + ois.getRevision()),
	        			String.format( Intl.intl("Newer %s File"),"Pathfinder" ),
	        			JOptionPane.YES_NO_OPTION );
				if( option != JOptionPane.YES_OPTION )
					throw new CancellationException();
			}
			
			// read model
			MerlinData md = ois.readModel(decisions);
			d_topologyResetNeeded = ois.isTopologyResetNeeded();
			return new OpenResult(md,ois.getWarnings());
		}
		catch( CancellationException e ) {
			throw new CancelledException();
		}
		catch( BadVersionException e ) {
			throw e;
		}
		catch( Throwable t ) {
			if( ois != null && ois.isNewer() ) {
				String msg = String.format(
	        			Intl.intl("The file was made with a newer version of %s."),"Pathfinder");
				throw new BadVersionException( msg, true );
			}
			// else
			if( t instanceof IOException )
				throw (IOException) t;
			// else
			throw new IOException(t);
		}
		finally {
			if( ois != null ) {
				try {
					ois.close();
				}
				catch( Throwable t ) {
					// only cleaning up resources here; failures are just printed
					t.printStackTrace();
				}
			}
		}
	}
}
