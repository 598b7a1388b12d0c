package com.evvato.util.file.irl.uff;

import com.evvato.util.file.irl.ISubFunction;
import com.evvato.util.file.irl.IrFunction;
import com.evvato.util.file.irl.IrlFile;
import com.evvato.util.file.uff.app.ApplicationId;
import com.evvato.util.file.uff.app.IUffApplication;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the IR data sections from an IrlFile: one description section, then for each function a
 * function section followed by its subfunction sections.
 */
public class IrApplication implements IUffApplication {
	final Logger logger = LoggerFactory.getLogger(IrApplication.class);
	String fileName = "AMX_Firmware.tsk";
	IrlFile irlFile;

	IrDescriptionSection irDescriptionSection;
	ArrayList<IrFunctionHolder> irFunctionSections;

	/**
	 * The description section takes nextAvailableID, and each function and subfunction takes the
	 * next ID in turn. Starting at 1, the first function gets 2 and its two subfunctions get 3 and
	 * 4 with parent 2. The next function then gets 5.
	 */
	public IrApplication(short project_me_id, Short nextAvailableID, IrlFile irlFileParam) {
		this.irlFile = irlFileParam;
		this.irDescriptionSection = new IrDescriptionSection(ApplicationId.IRDATA, project_me_id, nextAvailableID);

		try {
			// Fills the description section through its setters, using IrlFile getters that have
			// the same property names.
			BeanUtils.copyProperties(irDescriptionSection, this.irlFile);

			List<IrFunction> functions = irlFile.getIrFunctions();
			this.irFunctionSections = new ArrayList<IrFunctionHolder>(functions.size());

			for (IrFunction function : functions) {
				IrFunctionHolder current = new IrFunctionHolder();
				// Read before the increment below, so it equals the ID the function section
				// receives. It becomes the parent ID of that function's subfunctions.
				short functionId = (short) (nextAvailableID + 1);
				IrFunctionSection functionSection = new IrFunctionSection(ApplicationId.IRDATA, project_me_id,
						++nextAvailableID, function);
				current.setFunctionSection(functionSection);
				IrSubFunctionSection subFunctionSections[] = new IrSubFunctionSection[function.getPatternCount()];
				List<ISubFunction> subFunctions = function.getSubFunctions();
				for (int i = 0; i < subFunctions.size(); ++i) {
					subFunctionSections[i] = new IrSubFunctionSection(ApplicationId.IRDATA, functionId,
							++nextAvailableID, subFunctions.get(i));
				}
				current.setSubFunctions(subFunctionSections);
				this.irFunctionSections.add(current);
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void unpack(ByteBuffer uff_buffer) {

		irDescriptionSection.unpack(uff_buffer);
		irFunctionSections = new ArrayList<IrFunctionHolder>();

		boolean moreFunctions = true;
		while (moreFunctions) {
			new IrFunctionHolder();
		}

	}

	/**
	 * Output order is the description section, then each function section directly followed by its
	 * subfunctions. Sizes are summed first so one buffer fits everything.
	 */
	@Override
	public ByteBuffer pack() {
		int numBytes = 0;

		ArrayList<ByteBuffer> bufs = new ArrayList<ByteBuffer>();

		ByteBuffer irDescriptionBuf = irDescriptionSection.pack();
		bufs.add(irDescriptionBuf);
		numBytes += irDescriptionBuf.limit();

		for (IrFunctionHolder functionHolder : irFunctionSections) {
			ByteBuffer buf = functionHolder.getFunctionSection().pack();
			bufs.add(buf);
			numBytes += buf.limit();

			IrSubFunctionSection[] subFunctionSections = functionHolder.getSubFunctions();
			for (IrSubFunctionSection irSubFunctionSection : subFunctionSections) {
				buf = irSubFunctionSection.pack();
				bufs.add(buf);
				numBytes += buf.limit();
			}

		}

		ByteBuffer packedData = ByteBuffer.allocate(numBytes);

		for (ByteBuffer byteBuffer : bufs) {
			packedData.put(byteBuffer);
		}
		// Rewound so the caller reads from the start.
		packedData.rewind();
		return packedData;
	}

}
