// Stand-in for the JavaFX 2 builder that JavaFX 9 removed and no registry serves:
// only the members ChatView calls, building a real Timeline.
package javafx.animation;

public class TimelineBuilder {
	
	private int cycleCount = 1;
	private KeyFrame[] keyFrames = new KeyFrame[0];
	
	public static TimelineBuilder create() {
		return new TimelineBuilder();
	}
	
	public TimelineBuilder cycleCount(int cycleCount) {
		this.cycleCount = cycleCount;
		return this;
	}
	
	public TimelineBuilder keyFrames(KeyFrame... keyFrames) {
		this.keyFrames = keyFrames;
		return this;
	}
	
	public Timeline build() {
		Timeline timeline = new Timeline(keyFrames);
		timeline.setCycleCount(cycleCount);
		return timeline;
	}
}
