/*
 * Builds a quad's vertex positions and texture coordinates from a given rectangle, in four vertex
 * orders that differ by which corners swap. setCoordinates replaces both inherited buffer arrays
 * with four new direct float buffers each, using the same four numbers for positions and texture
 * coordinates. The constructor calls it once and updateCoordinates calls it again, so new edges
 * take effect by reallocating every buffer.
 */
package project.android.fastimage.coords;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import project.android.fastimage.FastImageRenderFilter;

public class TexCoordFilter extends FastImageRenderFilter
{

    public TexCoordFilter(float left,float top,float right,float bottom)
    {
    	super();
        setCoordinates(left, top, right, bottom);
    }
  
    private void setCoordinates(float left,float top,float right,float bottom)
    {
    	// New arrays on each call, so a buffer obtained before an update keeps the old corners.
    	positionBuffers = new FloatBuffer[4];
    	texCoordBuffers = new FloatBuffer[4];
    	
    	//normal
        float[] cube = new float[]
                {
                        left, top,
                        right, top,
                        left, bottom,
                        right, bottom
                };
        // Direct, native-order buffers of 8 floats (4 vertices × 2), 32 bytes, as GL vertex
        // attribute pointers need; position(0) rewinds after put so reads start at the first
        // vertex.
        positionBuffers[0] = ByteBuffer.allocateDirect(cube.length*4)
        		.order(ByteOrder.nativeOrder())
        		.asFloatBuffer();
        positionBuffers[0].put(cube).position(0);
        
        //flip left and right
        float[] texCube = new float[]
                {
                        right, top,
                        left, top,
                        right, bottom,
                        left, bottom
                };
        texCoordBuffers[0] = ByteBuffer.allocateDirect(texCube.length*4)
        		.order(ByteOrder.nativeOrder())
        		.asFloatBuffer();
        texCoordBuffers[0].put(texCube).position(0);
        
        // Index 1 runs right-top, right-bottom, left-top, left-bottom against texture
        // right-bottom, right-top, left-bottom, left-top, so each vertex samples the vertically
        // opposite corner.
        float[] upDown = new float[]
                {
                        right, top,
                        right, bottom,
                        left, top,
                        left, bottom,
                };
        positionBuffers[1] = ByteBuffer.allocateDirect(upDown.length*4)
        		.order(ByteOrder.nativeOrder())
        		.asFloatBuffer();
        positionBuffers[1].put(upDown).position(0);
        
        float[] tex_upDown_Normal = new float[]
                {
                        right, bottom,
                        right, top,
                        left, bottom,
                        left, top,
                };
        texCoordBuffers[1] = ByteBuffer.allocateDirect(tex_upDown_Normal.length*4)
        		.order(ByteOrder.nativeOrder())
        		.asFloatBuffer();
        texCoordBuffers[1].put(tex_upDown_Normal).position(0);        
        
        // Index 2 runs right-bottom, left-bottom, right-top, left-top against texture left-bottom,
        // right-bottom, left-top, right-top, so each vertex samples the horizontally mirrored
        // corner.
        float[] upDown_Normal = new float[]
                {
                        right, bottom,
                        left, bottom,
                        right, top,
                        left, top
                };
        positionBuffers[2] = ByteBuffer.allocateDirect(upDown_Normal.length*4)
        		.order(ByteOrder.nativeOrder())
        		.asFloatBuffer();
        positionBuffers[2].put(upDown_Normal).position(0);
        
        float[] tex_leftDown = new float[]
            { 
        	  left, bottom,
        	  right, bottom,
			  left, top,
		      right, top
      		};
        texCoordBuffers[2] = ByteBuffer.allocateDirect(tex_leftDown.length*4)
        		.order(ByteOrder.nativeOrder())
        		.asFloatBuffer();
        texCoordBuffers[2].put(tex_leftDown).position(0);
        
        // Index 3 runs left-top, left-bottom, right-top, right-bottom against left-bottom,
        // left-top, right-bottom, right-top, again a vertical flip.
        float[] leftRight_Normal = new float[]
                    	{
                    	  left, top,
                    	  left, bottom,
                    	  right, top,
                    	  right, bottom,
                    	};
        positionBuffers[3] = ByteBuffer.allocateDirect(leftRight_Normal.length*4)
        		.order(ByteOrder.nativeOrder())
        		.asFloatBuffer();
        positionBuffers[3].put(leftRight_Normal).position(0);
                
        float[] tex_leftDown_Normal = new float[]
                        { 
                          left, bottom,
                          left, top,
                          right, bottom,
                          right, top
                  		}; 
        texCoordBuffers[3] = ByteBuffer.allocateDirect(tex_leftDown_Normal.length*4)
        		.order(ByteOrder.nativeOrder())
        		.asFloatBuffer();
        texCoordBuffers[3].put(tex_leftDown_Normal).position(0);
    }
    /**
     * Same as construction: all eight buffers are rebuilt from the new edges.
     */
    public void  updateCoordinates(float left,float top,float right,float bottom)
    {
    	setCoordinates(left,top,right,bottom);
    }
}
