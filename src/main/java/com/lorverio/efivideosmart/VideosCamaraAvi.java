/*
 * Lists the .avi recordings of one camera and day from an FTP server at the camera's address on
 * port 50021, and downloads a chosen recording to external storage, resuming a partial local file.
 * onCreate reads the intent extras, wires the list click and starts TareaCargarVideos. Its
 * background step calls recuperarListadoAvi, and its UI step fills two parallel arrays: display
 * labels and remote file names. A confirmed click calls descargarVideo, which builds the progress
 * dialog and runs TareaDescargarVideo; that task records its outcome in estadoArchivo and shows
 * the matching dialog. The listing, the download and the Cancel button all use the one ftp client.
 */
package com.lorverio.efivideosmart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lorverio.efivideosmart.clases.Pantalla;
import com.lorverio.efivideosmart.clases.Video;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class VideosCamaraAvi extends ActionBarActivity {

	private ListView lvAvi;
	/**
	 * Outcome codes held in estadoArchivo. Only DESCARGADO_ANTERIORMENTE, ERRONEO, COMPLETA and
	 * TRANSFIRIENDO get a dialog in onPostExecute; any other value falls to the default case and
	 * shows nothing.
	 */
	public static final int ESTADO_ERRONEO = -1;
	public static final int ESTADO_PENDIENTE = 0;
	public static final int ESTADO_TRANSFIRIENDO = 1;
	public static final int ESTADO_COMPLETA = 2;
	public static final int ESTADO_DESCARGADO_ANTERIORMENTE = 3;
	public static final int ESTADO_INCOMPLETA = -2;
	private ProgressDialog mProgressDialog;
	/**
	 * String con el titulo de los avi posible de descargar
	 */
	private String arrVideos[];
	/**
	 * Remote file names at the same index as the labels in arrVideos. Both arrays are filled
	 * together in TareaCargarVideos.onPostExecute and read by list position in the click listener,
	 * and both stay null until a non-empty listing loads.
	 */
	private String arrVideosFile[];
	private TareaDescargarVideo tareaDescargarVideo;
	/**
	 * Remote folder of the chosen day. recuperarListadoAvi may extend it with its first subfolder,
	 * and click paths are built from the updated value.
	 */
	private String path;
	/**
	 * The one client shared by the listing, the download and the Cancel button, so they connect
	 * and disconnect it in turn.
	 */
	FTPClient ftp;
	private String ipCam;
	private String dia;
	private Toolbar mToolbar;
	private String nombreCam;
	/**
	 * When false, the listing descends one level into the first entry of path before looking for
	 * .avi files.
	 */
	private boolean isCarpetasAvi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listado_videos_avi);
		ftp = new FTPClient();
		Bundle bundle = getIntent().getExtras();

		path = bundle.getString("path");
		ipCam = bundle.getString("miCam");
		dia = bundle.getString("diaElegido");
		nombreCam = bundle.getString("nombreID");
		isCarpetasAvi = bundle.getBoolean("carpetasAvi");
		setTitle(nombreCam + " " + dia);

		initToolbar();
		lvAvi = (ListView) findViewById(R.id.lv_videos_avi);
		lvAvi.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Full remote path of the tapped file, built from path after recuperarListadoAvi
				// has possibly extended it.
				final String pathBunder = path + arrVideosFile[position];
				/**
				 * Creo el path para guardar los videos descargados
				 */
				final String pathStorage = Environment
						.getExternalStorageDirectory().getPath()
						+ File.separator
						+ "VideoSmart"
						+ File.separator
						+ "VideosDescargados" + File.separator;
				// The folder is created before the dialog so that the download can open a
				// FileOutputStream inside it.
				File fStorage = new File(pathStorage);
				if (!fStorage.exists()) {
					fStorage.mkdirs();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						VideosCamaraAvi.this);
				builder.setTitle(nombreCam);
				builder.setIcon(R.drawable.ic_launcher);
				builder.setMessage(getResources().getString(
						R.string.esta_seguro)
						+ " "
						+ arrVideos[position]
						+ " "
						+ getResources().getString(R.string.del_dia)
						+ " "
						+ dia + "?");
				builder.setPositiveButton(getResources().getString(
						R.string.aceptar), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The third argument is the full local file path, which becomes the task's
						// pathStorage; the fourth is only the folder.
						descargarVideo(ipCam, pathBunder, pathStorage
								+ arrVideosFile[position], pathStorage,
								arrVideosFile[position], arrVideos[position]);
					}
				});
				builder.create();
				builder.show();

			}
		});
		// The listing runs off the UI thread; the list stays empty until its onPostExecute sets
		// the adapter.
		new TareaCargarVideos().execute();

	}

	/**
	 * Connects, logs in, lists the day's folder and builds one Video per .avi entry, with a start
	 * time taken from the file name and an end time from the raw listing. Entries whose names
	 * contain _idx are then removed and used to flag the remaining videos as incomplete. Any
	 * exception is only printed, and the list built so far is returned, so the caller can receive
	 * an empty or partial list but never null.
	 */
	public ArrayList<Video> recuperarListadoAvi() {
		ArrayList<Video> listVideos = new ArrayList<Video>();
		ArrayList<Video> videosErroneosidx = new ArrayList<Video>();

		try {
			InetAddress server;
			final int port = 50021;
			String user = "FTP_USER_PLACEHOLDER";
			String pass = "FTP_PASSWORD_PLACEHOLDER";
			server = InetAddress.getByName(ipCam);
			ftp.connect(server, port);
			ftp.login(user, pass);
            // Active mode and binary type must be set after login and before listFiles.
            ftp.enterLocalActiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			
			FTPFile[] files = ftp.listFiles(path);

			if (!isCarpetasAvi) {
				// Takes the first entry of the listing as the folder holding the videos. An empty
				// listing throws here, and the catch below then returns the empty list.
				path = path + files[0].getName() + "/";
				files = ftp.listFiles(path);
			}

			for (int i = 0; i < files.length; i++) {
				// Any name containing .avi is kept, including the _idx entries that are filtered
				// out below.
				if (files[i].getName().contains(".avi")) {
					// Obtengo la hora final del archivo restando 3 horas.
					String aux2 = files[i].getRawListing();
					/**
                     * No se pude utilizar el metodo split para descomponer por espacios porque el avi viene con dos espacios que me corren todo
                     * la informacion y utilizo el metodo .substring(inicio,final)
                     */
					String fechaFin = aux2.substring(56, 62);
					// The hour is the first two characters of the six-character slice. For
					// example, "14" gives 11, which is padded to "11". "01" gives -2, which wraps
					// to 22; since a wrapped hour is always 21 to 23, that branch needs no
					// padding.
					int hora = Integer.parseInt(fechaFin.substring(0, 2)) - 3;
                    if (hora<0){
                        hora= (hora+24);
                        fechaFin = hora + fechaFin.substring(2, 6);
                    }else {
                        if (hora < 10) {
                            fechaFin = "0" + hora + fechaFin.substring(2, 6);
                        } else {
                            fechaFin = hora + fechaFin.substring(2, 6);
                        }
                    }
					// Obtengo hora inicial
					String nombreArchivoFile = files[i].getName();
					// Start time comes from the third underscore-separated part of the name. For a
					// name such as A_B_093015.avi, that part is "093015", its first four
					// characters are "0930", and the result is "09:30". A name with fewer than two
					// underscores throws and ends the listing.
					String fechaInicio = nombreArchivoFile.split("_")[2]
							.replace(".avi", "").substring(0, 4);

					fechaInicio = fechaInicio.substring(0, 2) + ":"
							+ fechaInicio.substring(2, 4);
					listVideos
							.add(new Video(nombreArchivoFile, fechaInicio, fechaFin));

				}

			}

			// Descarto los videos que contengan _idx y obtengo el nombre del
			// archivo incompleto

			ArrayList<String> nombresVideosCorruptos = new ArrayList<String>();
			// For each _idx entry, its name minus the last four characters is kept as the pattern
			// to look for.
			for (int i = 0; i < listVideos.size(); i++) {
				String nombreArchivosCorruptos = listVideos.get(i)
						.getNombreArchivoFile();
				if (nombreArchivosCorruptos.contains("_idx")) {
					videosErroneosidx.add(listVideos.get(i));
					nombresVideosCorruptos.add(nombreArchivosCorruptos
							.substring(0, nombreArchivosCorruptos.length() - 4));
				}
			}

			// Removal happens after collecting, so the loop above never changes the list while
			// indexing it.
			if (videosErroneosidx.size() > 0) {
				listVideos.removeAll(videosErroneosidx);
			}

			// Compruebo cuales son los archivos completos e incompletos.
			for (int i = 0; i < listVideos.size(); i++) {
				// A video is flagged when its name contains any collected pattern. Several matches
				// still set the same flag.
				for (int j = 0; j < nombresVideosCorruptos.size(); j++) {
					if (listVideos.get(i).getNombreArchivoFile()
							.contains(nombresVideosCorruptos.get(j))) {
						listVideos.get(i).setVideoIncompleto(true);
					}
				}
			}

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Any other failure, such as a short raw listing or a bad number, is also swallowed,
			// and the partial list is returned.
			e.printStackTrace();
		} finally {
			try {
				// Runs on success and on failure, so the next user of ftp starts from a closed
				// connection.
				ftp.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return listVideos;
 	}

	/**
	 * Must run on the UI thread because it builds the dialog. The task shows the dialog in its
	 * onPreExecute and switches it from indeterminate to a percentage on the first progress
	 * update.
	 */
	public void descargarVideo(String ipCam, String pathBunder,
			String pathStorage, String pathCarpetaDeVideos, String nombreVideoFile,
			String nombreVideo) {
		mProgressDialog = new ProgressDialog(VideosCamaraAvi.this);
		mProgressDialog.setTitle(getResources().getString(R.string.app_name));
		mProgressDialog.setMessage("Descargando " + nombreVideo);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		// The dialog cannot be dismissed by back or an outside touch, so this button is the only
		// way to stop a download.
		mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancelar",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling with true interrupts the background thread. Disconnecting the
						// shared client aborts the transfer, and the task then gets onCancelled
						// instead of onPostExecute.
						tareaDescargarVideo.cancel(true);
						try {
							ftp.disconnect();
						} catch (IOException e) {
							e.printStackTrace();
						}
						dialog.dismiss();
						Toast.makeText(getApplicationContext(),
								"Descarga cancelada", Toast.LENGTH_SHORT)
								.show();
					}
				});
		tareaDescargarVideo = new TareaDescargarVideo(ipCam, pathBunder,
				pathStorage, pathCarpetaDeVideos, nombreVideoFile);
		tareaDescargarVideo.execute();
	}

	private void initToolbar() {
		mToolbar = (Toolbar) findViewById(R.id.miToolbar);
		try {
			mToolbar.setTitle(getString(R.string.app_name));
			mToolbar.setSubtitle(
                    getResources().getString(
                            R.string.peticiones_camara)
                            + " "
                            + nombreCam
                            + " - "
                            + getResources()
                            .getString(
                                    R.string.tit_menu_ini_descarga_horas));


			mToolbar.setSubtitleTextColor(getResources().getColor(
					android.R.color.white));
			mToolbar.setTitleTextColor(getResources().getColor(
					android.R.color.white));
			mToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_24dp);
			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Clase interna utilizada para realizar la lectura del FTP
	 * 
	 * 
	 */
	public class TareaCargarVideos extends AsyncTask<Void, Void, Void> {

		/**
		 * Shown from onPreExecute until onPostExecute. It is dismissed even when building the list
		 * throws.
		 */
		private ProgressDialog dialog;
		private ArrayList<Video> listAvi;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Called in pairs: fijarPantalla before loading and liberarPantalla after it finishes
			// in onPostExecute.
			Pantalla.fijarPantalla(VideosCamaraAvi.this);
			dialog = new ProgressDialog(VideosCamaraAvi.this);
			dialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.loader));
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.setMessage(getResources().getString(R.string.espere));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			listAvi = recuperarListadoAvi();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// With an empty result the adapter is never set, and arrVideos and arrVideosFile
				// keep their earlier values.
				if (listAvi != null && listAvi.size() > 0) {

					arrVideos = new String[listAvi.size()];
					arrVideosFile = new String[listAvi.size()];

					for (int i = 0; i < listAvi.size(); i++) {
						arrVideosFile[i] = listAvi.get(i).getNombreArchivoFile();
						// The trailing "(*)" marks videos flagged as incomplete by
						// recuperarListadoAvi.
						if (listAvi.get(i).isVideoIncompleto()) {
							arrVideos[i] = "Video desde "
									+ listAvi.get(i).getFechaIncio() + " hasta "
									+ listAvi.get(i).getFechaFin() + " (*)";
						} else {
							arrVideos[i] = "Video desde "
									+ listAvi.get(i).getFechaIncio() + " hasta "
									+ listAvi.get(i).getFechaFin();
						}
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							VideosCamaraAvi.this,
							android.R.layout.simple_list_item_1, arrVideos);
					lvAvi.setAdapter(adapter);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			dialog.dismiss();
			Pantalla.liberarPantalla(VideosCamaraAvi.this);
			super.onPostExecute(result);
		}
	}

	/**
	 * Tarea asincronica utilizada para descargar el video del FTP, ademas
	 * muestra un progress dialog con la potencialidad de cancelar la descarga
	 * en cualquier momento
	 * 
	 * 
	 */
	private class TareaDescargarVideo extends AsyncTask<Void, Integer, Integer> {

		/**
		 * Local copies of the request, so a later click cannot change a running download.
		 */
		private String ipCam;
		private String pathFtp;
		private String pathStorage;
		private String pathCarpetaDeVideos;
		private String nombreVideoFile;
		private PowerManager.WakeLock mWakeLock;
		/**
		 * Starts at ESTADO_PENDIENTE. If the retry loop gives up, it keeps that value and
		 * onPostExecute shows no dialog.
		 */
		private int estadoArchivo = ESTADO_PENDIENTE;

		public TareaDescargarVideo(String ipCam, String pathFtp,
				String pathStorage, String pathCarpetaDeVideos, String nombreVideoFile) {
			super();
			this.ipCam = ipCam;
			this.pathFtp = pathFtp;
			this.pathStorage = pathStorage;
			this.pathCarpetaDeVideos = pathCarpetaDeVideos;
			this.nombreVideoFile = nombreVideoFile;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the transfer runs with the screen
			// off. It is released in onPostExecute, or in onCancelled after Cancel.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getName());
			mWakeLock.acquire();
			try {
				mProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Switches to a percentage bar with a maximum of 100 the first time a byte count is
			// reported.
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgress(values[0]);
		}

		@Override
		protected Integer doInBackground(Void... params) {

			long startTime = System.currentTimeMillis();
			// The int result is ignored; onPostExecute reads estadoArchivo instead, which is why
			// null is returned.
			descargarVideo(ipCam, pathFtp, pathStorage);
			long stopTime = System.currentTimeMillis();
			long elapsedTime = stopTime - startTime;
			System.out.println("DURACION DE DESCARGA: "+TimeUnit.MILLISECONDS.toSeconds(elapsedTime));
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Because AsyncTask runs either onCancelled or onPostExecute, the wake lock is
			// released exactly once.
			mWakeLock.release();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mWakeLock.release();
			mProgressDialog.dismiss();
			AlertDialog.Builder builder;
			// Chooses the dialog from the state left by descargarVideo. The Play buttons open the
			// local file with a MIME type guessed from its name.
			switch (estadoArchivo) {
			case ESTADO_DESCARGADO_ANTERIORMENTE:
				builder = new AlertDialog.Builder(VideosCamaraAvi.this);
				builder.setTitle(nombreCam);
				builder.setMessage("El video " + nombreVideoFile
						+ " ya fue descargado anteriormente");
				builder.setNeutralButton("OK", null);
				builder.setPositiveButton("Play",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								Uri fileUri = Uri.fromFile(new File(pathStorage));

								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(fileUri,
										URLConnection
												.guessContentTypeFromName(fileUri
														.toString()));
								startActivity(intent);
							}
						});
				builder.create();
				builder.show();
				break;
			case ESTADO_ERRONEO:
				builder = new AlertDialog.Builder(VideosCamaraAvi.this);
				builder.setTitle(nombreCam);
				builder.setMessage("Ocurrio un error al descargar "
						+ nombreVideoFile
						+ ", puede que el archivo este corrupto");
				builder.setPositiveButton("Aceptar", null);
				builder.create();
				builder.show();
				break;
			case ESTADO_COMPLETA:
				builder = new AlertDialog.Builder(VideosCamaraAvi.this);
				builder.setTitle(nombreCam);
				builder.setMessage("La descarga " + nombreVideoFile
						+ " se ralizo con exito.");
				builder.setPositiveButton("Play",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								Uri fileUri = Uri.fromFile(new File(pathStorage));

								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(fileUri,
										URLConnection
												.guessContentTypeFromName(fileUri
														.toString()));
								startActivity(intent);
							}
						});
				builder.setNeutralButton("Abrir ubicación",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(VideosCamaraAvi.this,
										ListaVideosDescargados.class);
								// tipo 1 is the only extra passed to ListaVideosDescargados here.
								intent.putExtra("tipo", 1);
								startActivity(intent);
							}
						});

				builder.setNegativeButton("OK", null);
				builder.create();
				builder.show();
				break;
			// This case is labelled as a connection error during the transfer.
			case ESTADO_TRANSFIRIENDO:
				builder = new AlertDialog.Builder(VideosCamaraAvi.this);
				builder.setTitle(nombreCam);
				builder.setMessage("Error de conexion durante la descarga "
						+ nombreVideoFile + ", intentelo nuevamente");
				builder.setPositiveButton("Aceptar", null);
				builder.create();

				builder.show();
				break;

			default:
				break;
			}

		}

		protected long getFileSize(FTPClient ftp, String filePath) throws Exception {
			FTPFile[] files = ftp.listFiles(filePath);
			// Returns the size only when listing the path yields exactly one regular file, and -1
			// otherwise. With -1, any existing local file satisfies the size check below and is
			// reported as already downloaded.
			if (files.length == 1 && files[0].isFile()) {
				return files[0].getSize();
			}
			return -1;
		}

		/**
		 * Downloads pathFtp to the local file pathStorage, appending to a partial copy if one
		 * exists, and publishes percentages as it goes. It returns the same value it stores in
		 * estadoArchivo.
		 */
		protected int descargarVideo(String ipCam, String pathFtp,
				String pathStorage) {

			InetAddress server;
			final int port = 50021;
			String user = "FTP_USER_PLACEHOLDER";
			String pass = "FTP_PASSWORD_PLACEHOLDER";
			OutputStream outputStream = null;

			try {

				server = InetAddress.getByName(ipCam);
				ftp.connect(server, port);
				ftp.login(user, pass);
				ftp.enterLocalActiveMode();
				ftp.setFileType(FTP.BINARY_FILE_TYPE);

				// The size is read before the transfer because it drives both the resume check and
				// the progress percentage.
				long fileSize = getFileSize(ftp, pathFtp);
				File f = new File(pathStorage);
				if (f.exists()) {

					long tamanioFile = f.length();
					// A local file at least as long as the remote one is not transferred again.
					if (tamanioFile >= fileSize) {
						estadoArchivo = ESTADO_DESCARGADO_ANTERIORMENTE;
						return estadoArchivo;
					} else {
						// Resume case: for example, with 3,000,000 of 10,000,000 bytes on disk,
						// the server is asked to start at byte 3,000,000 and the stream appends,
						// so progress starts at 30%.
						ftp.setRestartOffset(tamanioFile);
						System.out.println("Re reading from position "
								+ tamanioFile);
						outputStream = new BufferedOutputStream(
								new FileOutputStream(f, true));
					}
				} else {
					outputStream = new BufferedOutputStream(
							new FileOutputStream(pathStorage));
				}
				InputStream inputStream = ftp.retrieveFileStream(pathFtp);
				byte[] bytesArray = new byte[4096];
				int bytesRead;
				double resultado;

				// Counts from the bytes already on disk (0 for a new file).
				int totalBytesRead = (int) f.length();
				while ((bytesRead = inputStream.read(bytesArray)) != -1) {
					outputStream.write(bytesArray, 0, bytesRead);
					totalBytesRead += bytesRead;
					// Percentage of the whole file, including bytes from earlier sessions. For
					// example, 5,000,000 × 100.0 / 10,000,000 gives 50.
					resultado = (totalBytesRead * 100.0) / fileSize;
					publishProgress((int) resultado);
					System.out.println("PROGRESO" + (resultado));
				}
				inputStream.close();
				// After a short read, the download reconnects and restarts at the byte count read
				// so far. It only ends as complete when the server's final reply to that transfer is a
				// positive completion.
				// If fifteen consecutive attempts fail, or the client is no longer connected, the
				// state keeps its earlier value and no result dialog is shown.
				if (totalBytesRead < fileSize) {
					System.out.println(pathStorage + ": Errored out !!!");
					int intentos = 0;
					if (ftp.isConnected()) {
						// Reintenta la descarga desde la ultima posicion leida
						while (totalBytesRead < fileSize) {
							try {
								System.out.println("RENAUDANDO...");
								ftp.disconnect();
								ftp.connect(server, port);
								ftp.login(user, pass);
                                ftp.enterLocalActiveMode();
								ftp.setFileType(FTP.BINARY_FILE_TYPE);
								// The restart offset is set again on each attempt because the new
								// connection starts fresh and the byte count has grown.
								ftp.setRestartOffset(totalBytesRead);
								System.out.println("Re reading from position "
										+ totalBytesRead);
								inputStream = ftp.retrieveFileStream(pathFtp);
								inputStream = new BufferedInputStream(
										inputStream);
								bytesArray = new byte[4096];
								// The counter resets only after a stream is opened, so only
								// failures before any data arrives accumulate toward the limit.
								intentos = 0;
								while ((bytesRead = inputStream.read(bytesArray)) != -1) {
									outputStream.write(bytesArray, 0,
											bytesRead);
									totalBytesRead += bytesRead;
									resultado = (totalBytesRead * 100.0)
											/ fileSize;
									publishProgress((int) resultado);
								}
								inputStream.close();
								// completePendingCommand reads the server's final reply, which
								// getReplyCode then checks.
								ftp.completePendingCommand();
								if (FTPReply.isPositiveCompletion(ftp
										.getReplyCode())) {
									estadoArchivo = ESTADO_COMPLETA;
									break;
								}
							} catch (Exception e) {
								// Waits one second between failed attempts, so fifteen failures
								// take at least fifteen seconds.
								Thread.sleep(1000);
								intentos++;
								if (intentos >= 15) {
									Log.e("FTP DESCARGA ZIP", "IP EQUIPO: "
											+ ipCam + " - PATH: " + pathFtp
											+ " - SUPERO EL NUMERO DE INTENTOS DE DESCARGA > 15", e);
									break;
								}
							}
						}
					}

				} else if (totalBytesRead == fileSize) {
					// Exact size match after the first pass counts as complete without reading a
					// closing reply.
					estadoArchivo = ESTADO_COMPLETA;
				} else if (totalBytesRead > 0 && totalBytesRead < fileSize) {
					estadoArchivo = ESTADO_TRANSFIRIENDO;
				}
				Log.i("FTP DESCARGA ZIP", "IP EQUIPO: " + ipCam + " - PATH: "
						+ pathFtp + " - FILE SIZE: " + fileSize
						+ " - ESTADO: " + estadoArchivo);
				outputStream.flush();
				outputStream.close();
				ftp.disconnect();

			} catch (Exception e) {
				// Any failure outside the retry loop, including connect, login or opening the
				// local file, ends as ERRONEO. The output stream is closed, and any bytes already
				// written stay on disk for a later resume.
				estadoArchivo = ESTADO_ERRONEO;
				e.printStackTrace();
				try {
					if (outputStream != null) outputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			return estadoArchivo;
		}

	}
}
