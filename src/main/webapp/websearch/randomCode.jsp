<%@ page contentType="image/png" trimDirectiveWhitespaces="true" import="java.awt.*,java.awt.image.BufferedImage,java.util.Random,javax.imageio.ImageIO" %><%
	// a new random code for the reader's online card application (WebReader readerADD_new compares it), drawn as an image
	String code = String.valueOf(1000 + new Random().nextInt(9000));
	session.setAttribute("randomCode", code);
	BufferedImage image = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
	Graphics g = image.getGraphics();
	g.setColor(Color.WHITE);
	g.fillRect(0, 0, 60, 20);
	g.setColor(Color.BLACK);
	g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
	g.drawString(code, 8, 16);
	g.dispose();
	response.setHeader("Cache-Control", "no-cache");
	ImageIO.write(image, "png", response.getOutputStream());
%>
