package torrerix.model;

public interface GraphicsInterface {
	/**
	 * Takes a start point plus width and height, as DrawRect and FillRect do.
	 */
	public GraphicsInterface CreateSubGraphics(int xStart,int yStart,int width,int height);

	public void SetColor(double r,double g,double b,double a);
	public void SetLineWidth(double lineWid);
	public void SetImageAlpha(double a);

	

	
	/**
	 * draws a image on a given source rect with given width/height
	 * @param name of the image
	 * @param x position
	 * @param y position
	 * @param x0 start to cut
	 * @param y0 start to cut
	 * @param x1 end to cut
	 * @param y1 end to cut
	 * @param wid width to paint
	 * @param hei height to paint
	 */
	public void DrawImagePiece(String name,int x,int y,int x0,int y0,int x1,int y1,int wid,int hei);
	
	/**
	 * draws a image cut from a source rect, pasted into a target rect, with given margins
	 * @param imageName name of the image
	 * @param sourceX x begin for cut source img
	 * @param sourceY y begin for cut source img
	 * @param marginWid width of left border (source img)
	 * @param marginHei height of top border (source img)
	 */
	public void DrawImageCut(String imageName,int X,int Y,int sourceX,int sourceY
			   ,int sourceXSize, int sourceYSize,int pasteX,int pasteY,int pasteWid,int pasteHei,int marginWid,int marginHei);
	/**
	 * Unlike DrawImagePiece and DrawImageCut, this takes no source rectangle, only a target size.
	 */
	public void DrawImageStretch(String name,int x,int y,int wid,int hei);

	public void DrawImage(String image, int x, int y); 

	/**
	 * Alignment is not imported, so it must be a type in this package.
	 */
	public void DrawText(String font, String text, float size, int x, int y,
			int wid, int hei, Alignment align, boolean shrinkToFit);


	public void DrawLine(int x0,int y0,int x1,int y1);
	public void DrawRect(int x,int y,int wid,int hei);
	public void DrawCircle(int x,int y,int radius);
	public void FillRect(int x,int y,int wid,int hei);
	public void FillCircle(int x,int y,int radius);

}
