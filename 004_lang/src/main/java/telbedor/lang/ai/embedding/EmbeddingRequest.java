package telbedor.lang.ai.embedding;

import java.util.ArrayList;
import java.util.List;

/**
 * Texts to turn into vectors. The source is the caller's tag; the service hands the request back
 * with the result unchanged, so the caller can tell its requests apart.
 */
public class EmbeddingRequest {
	Object source;
	List<String> inputs = new ArrayList<String>();
	
	public Object getSource() {
		return source;
	}
	
	public void setSource(Object source) {
		this.source = source;
	}
	
	public void addInput(String input) {
		inputs.add(input);
	}
	
	public List<String> getInputs() {
		return inputs;
	}
	
	public void setInputs(List<String> inputs) {
		this.inputs = inputs;
	}
}
