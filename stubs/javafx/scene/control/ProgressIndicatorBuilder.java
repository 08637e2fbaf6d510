// Stand-in for the JavaFX 2 builder that JavaFX 9 removed and no registry serves:
// only the members ClientApp calls, building a real ProgressIndicator.
package javafx.scene.control;

public class ProgressIndicatorBuilder {
	
	private final ProgressIndicator indicator = new ProgressIndicator();
	
	public static ProgressIndicatorBuilder create() {
		return new ProgressIndicatorBuilder();
	}
	
	public ProgressIndicatorBuilder maxHeight(double maxHeight) {
		indicator.setMaxHeight(maxHeight);
		return this;
	}
	
	public ProgressIndicatorBuilder maxWidth(double maxWidth) {
		indicator.setMaxWidth(maxWidth);
		return this;
	}
	
	public ProgressIndicator build() {
		return indicator;
	}
}
