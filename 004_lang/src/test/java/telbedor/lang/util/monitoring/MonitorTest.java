package telbedor.lang.util.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class MonitorTest {

	/** A task that logs and reports its progress while it runs. */
	static class CopyTask extends AbstractMonitorable {
		@Override
		protected void onStart() {
			MonitorItem item = new MonitorItem(this, "copy");
			item.start();
			for (int p = 50; p <= 100; p += 50) {
				item.setProgress(p);
				addLogEntry(new LogEntry("copy", LogEntry.Level.INFO, "copied " + p + "%"));
			}
			item.complete();
		}

		@Override
		protected void onStop() {
		}
	}

	@Test
	public void taskReportsProgressAndLogsToListener() {
		List<String> seen = new ArrayList<>();
		CopyTask task = new CopyTask();
		task.addMonitorListener(new MonitorListener() {
			public void onStarted(MonitorEvent e) { seen.add("started"); }
			public void onStopped(MonitorEvent e) { seen.add("stopped"); }
			public void monitorItemCreated(MonitorEvent e) { seen.add("created " + e.getItem().getName()); }
			public void monitorItemUpdated(MonitorEvent e) { seen.add(e.getItem().getStatus() + " " + e.getItem().getProgress()); }
			public void monitorItemRemoved(MonitorEvent e) { seen.add("removed"); }
			public void logEntryAdded(MonitorEvent e) { seen.add(e.getLogEntry().getContent()); }
		});
		task.start();
		task.stop();
		assertEquals(List.of("started", "created copy", "RUNNING null", "RUNNING 50", "copied 50%",
			"RUNNING 100", "copied 100%", "COMPLETED 100", "stopped"), seen);
		assertEquals(2, task.getAllLogs().size());
	}
}
