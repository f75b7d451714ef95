package melvotra.util.mtproc;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * A processor that keeps the list it works on, so that several kinds of work can be run over it.
 */
public class MTListProcessor<T> extends MTProcessor {
	/**
	 * Starts empty, not null, until setList is called.
	 */
	private List<? extends T> d_list = Collections.emptyList();

	public MTListProcessor(int numThreads, Schedule schedule, MTListProcessorPool pool) {
		super(numThreads, schedule, pool);
	}

	public void setList(List<? extends T> list) {
		// The list is kept, not copied, so changes to it show in the next process().
		d_list = list;
	}

	public List<? extends T> getList() {
		return d_list;
	}

	/** Processes every item of the list and waits for all. */
	public void process(IProc<? super T> proc) throws ExecutionException {
		// Uses whatever list is set when it is called.
		process(d_list, proc);
	}
}
