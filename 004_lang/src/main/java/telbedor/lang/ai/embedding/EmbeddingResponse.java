package telbedor.lang.ai.embedding;

import java.util.ArrayList;
import java.util.List;

/**
 * The vectors of a request, in the order of its inputs.
 */
public class EmbeddingResponse {
	List<EmbeddingData> dataList = new ArrayList<EmbeddingData>();
	
	public List<EmbeddingData> getDataList() {
		return dataList;
	}
}
