// Stand-in for the JavaFX 2 builder that JavaFX 9 removed and no registry serves:
// only the members ChatView calls, building a real ImageView.
package javafx.scene.image;

public class ImageViewBuilder {
	
	private final ImageView imageView = new ImageView();
	
	public static ImageViewBuilder create() {
		return new ImageViewBuilder();
	}
	
	public ImageViewBuilder image(Image image) {
		imageView.setImage(image);
		return this;
	}
	
	public ImageViewBuilder fitHeight(double fitHeight) {
		imageView.setFitHeight(fitHeight);
		return this;
	}
	
	public ImageViewBuilder fitWidth(double fitWidth) {
		imageView.setFitWidth(fitWidth);
		return this;
	}
	
	public ImageView build() {
		return imageView;
	}
}
