package merlin.data.egress.agents;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.imageio.ImageIO;

import merlin.Intl;

/**
 * A generic avatar drawn as a shape rather than a 3D model.
 */
public class ShapeAvatar implements IAvatar, Serializable {
    static final long serialVersionUID = 1;
    public static final ShapeAvatar INSTANCE = new ShapeAvatar();

    private ShapeAvatar() {}

    @Override
    public String getName() {
        return Intl.intl("<shape>");
    }

    //this value is static, so any read instance should just be an alias
    private Object readResolve() throws ObjectStreamException {
        return INSTANCE;
    }

    @Override
    public void setName(String name) {
        //ignored
    }

    @Override
    public Image getPreviewImage() {
        try {
            // If the resource is missing, getResourceAsStream returns null and the read fails with
            // an IOException, which falls back to the empty image. The stream is never closed.
            final InputStream is = new BufferedInputStream(getClass().getResourceAsStream("shape_preview.png"));
            final BufferedImage bi = ImageIO.read(is);

            return bi;
        } catch (IOException ex) {
            ex.printStackTrace();
            return ResourceAvatar.EMPTY_PREVIEW_IMAGE;
        }
    }
}
