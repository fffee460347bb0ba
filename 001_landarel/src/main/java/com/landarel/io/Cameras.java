package com.landarel.io;

import com.landarel.awt.Camera;
import com.landarel.awt.WebCamera;
import com.landarel.util.Time;
import com.github.sarxos.webcam.Webcam;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Cameras {
	
	private final ExecutorService executor;
	
	public Cameras() {
		executor = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		});
	}

	
	/**
	 * Retrieves the current installed webcams.
	 * 
	 * @return The installed {@link Camera}s.
	 */
	public Camera[] lookup() {
		Future<Camera[]> camera = executor.submit(() -> {
			List<Webcam> webcamLookup = Webcam.getWebcams();
			Camera[] webcams = new Camera[webcamLookup.size()];

			int i=0;
			for(Webcam webcam : webcamLookup)
				webcams[i++] = new WebCamera(webcam);

			return webcams;
		});

		while(!camera.isDone()) Time.sleep(50);
		
		try {
			return camera.get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
		
		return new Camera[0];
	}
	
	
	/**
	 * Retrieves the {@link Camera} by its unique name.
	 * 
	 * @param name The name of the {@link Camera}.
	 * 
	 * @return The {@link Camera}, or {@code null} if it could not be found.
	 */
	public Camera lookup(String name) {
		if(name == null) return null;
		
		Future<Camera> camera = executor.submit(() -> {
			List<Webcam> webcamLookup = Webcam.getWebcams();
			for(Webcam webcam : webcamLookup)
				if(name.equals(webcam.getName()))
					return new WebCamera(webcam);

			return null;
		});

		while(!camera.isDone()) Time.sleep(50);
		
		try {
			return camera.get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * Retrieves the default active {@link Camera}.
	 * 
	 *@return The active {@link Camera}.
	 */
	public Camera lookupDefault() {
		Future<Camera> camera = executor.submit(() -> {
			Webcam webcam = Webcam.getDefault();
			return webcam == null ? null : new WebCamera(webcam);
		});

		while(!camera.isDone()) Time.sleep(50);
		
		try {
			return camera.get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
		
		return null;
	}

}
