/*
 * Host services the model can call: repaint, orientation, sleep, actions, audio, vibration, sensor
 * switches, screen density and time; LuaInterface receives one through
 * setLuaToEnvionmentInterface.
 */
package torrerix.model;

public interface GeneralInterface {
	public void Repaint();
	
	public void SetLandscape();
	public void SetPortrait();

	public void StopSleep(boolean b);

	public void SendAction(String name, String args[]);
	public void PlayAudio(String sound, double volume, double panorama);

	public void Vibrate(double duration);
	
	public void SetAccelerometerModelOn(boolean b);
	public void SetOrientationModelOn(boolean b);
	
	public double GetDpi();
	public double GetSeconds();
}
