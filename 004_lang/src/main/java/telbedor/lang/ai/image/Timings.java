package telbedor.lang.ai.image;

/**
 * How long the service took, in seconds.
 */
public class Timings {
	double inference;
	
	public void setInference(double inference) {
		this.inference = inference;
	}
}
