package inferno.io.fdsout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vtk.vtkDataObject;
import vtk.vtkFloatArray;
import vtk.vtkMultiPieceDataSet;
import vtk.vtkRectilinearGrid;

/**
 * Read data in Plot3D format described indirectly by SMV files.
 * 
 * .smv - list of filenames for .xyz and .q data files.
 * 
 * .xyz - coordinates of mesh. Each .xyz is 1 mesh.
 * 
 * .q - flow data of one mesh at one time.
 */
public class DataFinderSmvPlot3d implements DataFinder, Serializable {

	private static final long serialVersionUID = 1L;

	private File d_smvFile;
	private Float[] d_times;
	private Map<Float, List<Pl3dMeta>> d_metaAtTimes;
	private XyzData[] d_xyzForMesh;

	public DataFinderSmvPlot3d(File f){
		this.d_smvFile = f;
		this.d_times = new Float[0];
		this.d_metaAtTimes = new HashMap<Float, List<Pl3dMeta>>();
		this.d_xyzForMesh = new XyzData[0];
	}

	public String getSourceFile(){
		return d_smvFile.getPath();
	}

	public long getLastModified(){
		return d_smvFile.lastModified();
	}

	// true once mesh coordinates have been loaded
	public boolean hasMeshData(){
		return this.d_xyzForMesh != null && this.d_xyzForMesh.length != 0;
	}

	/**
	 * Parse the SMV for PL3D filenames, and location of the coord file (XYZ)
	 */
	public void update() throws IOException {

		// hand made parser states
		final int STATE_SEARCH = 0, STATE_COLLECT_PL3D = 1, STATE_COLLECT_XYZ = 2;
		// A section begins at a line starting with PL3D or XYZ and takes every following line that
		// starts with a space.
		int state = STATE_SEARCH;

		// Scan for lines describing all meshes
		Deque<Deque<String>> plt3dSections = new ArrayDeque<Deque<String>>();
		Deque<Deque<String>> xyzSections = new ArrayDeque<Deque<String>>();

		// The stream is not closed if reading throws before the close below.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(this.d_smvFile.toString()), "Windows-1252"));

		for(String line = reader.readLine(); line != null; line = reader.readLine()){

			// always leave a section when a line is not indented
			if(state != STATE_SEARCH && !line.startsWith(" ")){
				state = STATE_SEARCH;
			}

			switch(state){
			case (0):
				// Pl3d:
				if(line.startsWith("PL3D")){
					plt3dSections.addLast(new ArrayDeque<String>());
					plt3dSections.getLast().add(line.trim());
					state = STATE_COLLECT_PL3D;

					// Xyz:
				} else if (line.startsWith("XYZ")){
					xyzSections.addLast(new ArrayDeque<String>());
					xyzSections.getLast().add(line.trim());
					state = STATE_COLLECT_XYZ;
				}
				break;

			case (STATE_COLLECT_PL3D):
				plt3dSections.getLast().add(line.trim());
				break;

			case (STATE_COLLECT_XYZ):
				xyzSections.getLast().add(line.trim());
				break;
			}
		}

		reader.close();

		// parse xyz files
		this.d_xyzForMesh = new XyzData[xyzSections.size()];

		int xyzId = 0;
		for(Deque<String> section : xyzSections){

			// The second line of an XYZ section is the file name, relative to the directory of the
			// .smv file.
			String filename = (String) section.toArray()[1];
			// Meshes are numbered by the order of their XYZ sections; PL3D mesh numbers are
			// 1-based indices into this array.
			this.d_xyzForMesh[xyzId++] = loadXyz(new File(this.d_smvFile.getParentFile(), filename));

		}

		// parse plt3d files
		this.d_metaAtTimes = new HashMap<Float, List<Pl3dMeta>>();

		for(Deque<String> section : plt3dSections){

			String[] lines = section.toArray(new String[section.size()]);

			// first line of each section:
			// 'PL3D <time> <mesh number>'

			String[] toks = lines[0].split(" +");
			if(toks.length != 3){
				System.err.println("Invalid format of SMV:PL3D. Skipping section.");
				continue;
			}

			float t = Float.parseFloat(toks[1]);
			int mesh = Integer.parseInt(toks[2]);
			String fn = lines[1]; // .q filename

			// each section looks like:
			/*
			 * ( .smv meta data line )
			 * 'PL3D 0.0 3'
			 * ( .q filename line )
			 * 'case_0000.q'
			 * ( parameter descriptions, quantised in threes to define entries in this section )
			 * 'TEMPERATURE'
			 * 'TEMPERATURE'
			 * 'C'
			 * 'UP'
			 * 'Wind up'
			 * 'm/s'
			 */

			List<Quantity> params = new ArrayList<Quantity>();
			// Trailing lines that do not fill a complete group of three are ignored.
			for(int lineNo = 2; lineNo <= lines.length-3; lineNo += 3){
				// index 0 = fdsName
				// index 1 = friendlyName
				// index 2 = unit
				params.add(new Quantity(lines[lineNo], lines[lineNo+1], lines[lineNo+2]));
			}

			// Several meshes can share one time; each adds one entry to the list for that time.
			if(!this.d_metaAtTimes.containsKey(t)){
				this.d_metaAtTimes.put(t, new ArrayList<Pl3dMeta>());
			}

			this.d_metaAtTimes.get(t).add(new Pl3dMeta(t, mesh, fn, params));

		}

		// Store new data in accessor
		this.d_times = new Float[this.d_metaAtTimes.size()];
		this.d_metaAtTimes.keySet().toArray(this.d_times);
		// Float keys come out of the HashMap unordered; sorting gives the ascending order getTimes
		// promises and that binary searches rely on.
		Arrays.sort(this.d_times);

	}
	/**
	 * Reads a Fortran block from the header of a stream.
	 * 
	 * Fortran block data consists of bytes wrapped in leading and trailing header values of equal
	 * value. ByteOrder of the header is assumed to be equal to the platform.
	 * 
	 * @param srcFile
	 *            Fortran block is read from the head of this
	 * @return Contents of block as ByteBuffer. Position is set to 0.
	 * @exception IOException
	 *                on IO errors or end of file
	 */
	private static ByteBuffer readFortBlock(FileChannel srcFile) throws IOException{

		// Record lengths are read in native byte order, so files from a machine of different
		// endianness will give wrong sizes.
		ByteBuffer szBuff = DataFinderCommon.readBytes(srcFile, 4);
		int sz = szBuff.getInt();

		ByteBuffer data = DataFinderCommon.readBytes(srcFile, sz);

		// first and last indicators should match
		ByteBuffer szTailBuff = DataFinderCommon.readBytes(srcFile, 4);

		// Checked only when assertions are enabled.
		assert sz == szTailBuff.getInt();

		return data;
	}
	/**
	 * Load coordinates and blanking of a single mesh from an .xyz file.
	 */
	public static XyzData loadXyz(File f) throws IOException {

		FileInputStream strm = new FileInputStream(f);
		FileChannel chn = strm.getChannel();

		// FIRST BLOCK
		// See Plot3D user guide for format details

		// (3 4-byte integers) | (3 data values * 4 bytes/value)
		ByteBuffer bb = readFortBlock(chn);
		// Grid point counts in i, j and k.
		assert bb.limit() == 12;
		int ibar1 = bb.getInt();
		int jbar1 = bb.getInt();
		int kbar1 = bb.getInt();

		// SECOND BLOCK

		bb.clear();
		bb = readFortBlock(chn);

		// SPATIAL COORDINATE ARRAYS
		float[] xs = new float[ibar1];
		// Coordinates are stored for every point, but the grid is taken as rectilinear: each x is
		// read along i and overwritten on later rows, so the last row's values remain.
		for(int k=0; k<kbar1; k++){
			for(int j=0; j<jbar1; j++){
				for(int i=0; i<ibar1; i++){
					xs[i] = bb.getFloat();
				}
			}
		}

		float[] ys = new float[jbar1];
		float y = Float.NaN;
		for(int k=0; k<kbar1; k++){
			for(int j=0; j<jbar1; j++){
				for(int i=0; i<ibar1; i++){
					y = bb.getFloat();
				}
				// Keeps the y of the last point in each j row.
				ys[j] = y;
			}
		}

		float[] zs = new float[kbar1];
		float z = Float.NaN;
		for(int k=0; k<kbar1; k++){
			for(int j=0; j<jbar1; j++){
				for(int i=0; i<ibar1; i++){
					z = bb.getFloat();
				}
			}
			// Keeps the z of the last point in each k plane.
			zs[k] = z;
		}

		// IBLANK ARRAY

		int[][][] blanks = new int[ibar1][jbar1][kbar1];
		for(int k=0; k<kbar1; k++){
			for(int j=0; j<jbar1; j++){
				for(int i=0; i<ibar1; i++){
					blanks[i][j][k] = bb.getInt();
				}
			}
		}

		// CLOSE STREAM
		strm.close();

		XyzData res = new XyzData(ibar1, jbar1, kbar1, xs, ys, zs, blanks);
		return res;
	}

	/**
	 * Load flow data
	 */
	public static QData loadQ(Pl3dMeta meta, XyzData xyz, File f) throws IOException {

		FileInputStream strm = new FileInputStream(f);
		FileChannel chn = strm.getChannel();

		// FIRST BLOCK
		// See Plot3D user guide for format details

		// (3 4-byte integers) | (3 data values * 4 bytes/value)
		ByteBuffer bb = readFortBlock(chn);
		assert bb.limit() == 12;
		int ibar1 = bb.getInt();
		int jbar1 = bb.getInt();
		int kbar1 = bb.getInt();

		// SECOND BLOCK

		bb.clear();
		bb = readFortBlock(chn);

		// Second block holds four values that are not used here.
		assert bb.limit() == 16;

		// THIRD BLOCK

		bb = readFortBlock(chn);
		// Five quantities per point, four bytes each, e.g. 10x10x10 points give 20000 bytes.
		assert bb.limit() == (ibar1*jbar1*kbar1*5*4);

		float[] values = new float[ibar1*jbar1*kbar1*5];
		// The float view uses the buffer's native byte order.
		bb.asFloatBuffer().get(values);

		strm.close();

		return new QData(ibar1, jbar1, kbar1, values);

	}
	
	/**
	 * @return Measured quantities.
	 */
	public Quantity[] getQuantities() {
		// Quantities are taken from the first mesh at the earliest time, assuming all sections
		// list the same ones.
		if(d_times.length == 0)
			return new Quantity[0];
		List<Pl3dMeta> metas = this.d_metaAtTimes.get(this.d_times[0]);
		if(metas.isEmpty())
			return new Quantity[0];
		Pl3dMeta meta = metas.get(0);
		return meta.params.toArray(new Quantity[meta.params.size()]);
	}

	public Float[] getTimes(){
		return this.d_times;
	}

	/**
	 * Metadata for a PL3D section of data in SMV file.
	 */
	private static class Pl3dMeta implements Serializable {
 		private static final long serialVersionUID = 1L;

		public Pl3dMeta(float t, int mesh, String fn, List<Quantity> params){
			this.t = t;
			this.mesh = mesh;
			this.fn = fn;
			this.params = params;
		}

		public final float t;
		public final int mesh;
		public final String fn;
		public final List<Quantity> params;

		@Override
		public String toString(){
			return String.format(
					"Pl3dMeta[t=%s,mesh=%s,fn=%s,params=%s]",
					this.t, this.mesh, this.fn, this.params);
		}
	}


	/**
	 * Builds a multi-piece data set of all meshes at the given time index.
	 */
	public vtkDataObject getVtkDataAt(int timeIndex){
		List<Pl3dMeta> metas = this.d_metaAtTimes.get(d_times[timeIndex]);

		vtkMultiPieceDataSet data = new vtkMultiPieceDataSet();
		data.SetNumberOfPieces(metas.size());

		int pieceId = 0;

		for(Pl3dMeta meta : metas){
			XyzData xyz=null;
			QData qdata=null;

			// load meshdata
			try{
				// PL3D mesh numbers start at 1.
				xyz = this.d_xyzForMesh[meta.mesh-1];
			} catch (ArrayIndexOutOfBoundsException e){
				throw new Error("XYZ data not found. FDS parameter WRITE_XYZ=.TRUE. required.", e);
			}

			// load flow data
			try{
				qdata = loadQ(meta, xyz, new File(this.d_smvFile.getParentFile(), meta.fn));
			} catch (IOException e){
				e.printStackTrace();
				/* skip */
			}

			// A mesh whose .q file could not be read leaves its piece unset, and the remaining
			// pieces shift down.
			if(qdata == null)
				continue;

			vtkFloatArray xCoords = new vtkFloatArray();
			xCoords.SetJavaArray(xyz.xs);
			vtkFloatArray yCoords = new vtkFloatArray();
			yCoords.SetJavaArray(xyz.ys);
			vtkFloatArray zCoords = new vtkFloatArray();
			zCoords.SetJavaArray(xyz.zs);
			vtkRectilinearGrid grid = new vtkRectilinearGrid();
			grid.SetDimensions(xyz.xs.length, xyz.ys.length, xyz.zs.length);
			grid.SetXCoordinates(xCoords);
			grid.SetYCoordinates(yCoords);
			grid.SetZCoordinates(zCoords);

			int iq = 0;
			// Exactly five quantities are expected per section; fewer listed in the .smv throws.
			for(; iq < 5; iq++){
				Quantity param = meta.params.get(iq);

				vtkFloatArray q = new vtkFloatArray();
				q.SetName(String.format("%s (%s)", param.friendlyName, param.unit));
				int nflat = qdata.kbar1 * qdata.jbar1 * qdata.ibar1;
				float[] jArr = new float[nflat];
				// Quantity iq occupies one contiguous block of nflat values in the .q data.
				System.arraycopy(qdata.valuesIJKQ, iq*nflat, jArr, 0, nflat);
				q.SetJavaArray(jArr);

				grid.GetPointData().AddArray(q);
			}

			// next piece. some possibility of weird result due to missing data
			data.SetPiece(pieceId++, grid);
		}

		return data;
	}
}
