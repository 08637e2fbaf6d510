// Stand-in for the JavaFX 2 builder that JavaFX 9 removed and no registry serves:
// only the members ClientApp calls, building a real BorderPane.
package javafx.scene.layout;

import javafx.scene.Node;

public class BorderPaneBuilder {
	
	private final BorderPane pane = new BorderPane();
	
	public static BorderPaneBuilder create() {
		return new BorderPaneBuilder();
	}
	
	public BorderPaneBuilder style(String style) {
		pane.setStyle(style);
		return this;
	}
	
	public BorderPaneBuilder center(Node center) {
		pane.setCenter(center);
		return this;
	}
	
	public BorderPaneBuilder opacity(double opacity) {
		pane.setOpacity(opacity);
		return this;
	}
	
	public BorderPane build() {
		return pane;
	}
}
