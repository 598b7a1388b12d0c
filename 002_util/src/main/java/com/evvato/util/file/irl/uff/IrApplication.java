/*
 * Builds and serializes the IR data application: one description section, then for each IR
 * function a function section followed by its subfunction sections. The constructor derives every
 * section from an IrlFile and numbers them from a running id. unpack discards those sections and
 * rebuilds them from a buffer by peeking at each token's section id. pack writes the sections in
 * the same order that unpack reads them. The section list is shared state: each of these methods
 * either replaces it or walks it in order.
 */
package com.evvato.util.file.irl.uff;

import com.evvato.util.file.irl.ISubFunction;
import com.evvato.util.file.irl.IrFunction;
import com.evvato.util.file.irl.IrlFile;
import com.evvato.util.file.uff.app.ApplicationId;
import com.evvato.util.file.uff.app.IUffApplication;
import com.evvato.util.file.uff.token.TokenType;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IrApplication implements IUffApplication {
	final Logger logger = LoggerFactory.getLogger(IrApplication.class);
	String fileName = "AMX_Firmware.tsk";
	/**
	 * These two values equal the signatures that IrFunctionSection and IrSubFunctionSection
	 * return, which is what lets nextSectionId tell the sections apart.
	 */
	private static final short FUNCTION_SECTION = 0x0102;
	private static final short SUBFUNCTION_SECTION = 0x0103;
	IrlFile irlFile;

	IrDescriptionSection irDescriptionSection;
	ArrayList<IrFunctionHolder> irFunctionSections;

	/**
	 * Ids are handed out in order. With nextAvailableID 1, the description gets 1, the first
	 * function 2 and its two subfunctions 3 and 4, which have parent 2. The next function gets 5.
	 * The increments change only the local Short, so the caller's value is unchanged.
	 */
	public IrApplication(short project_me_id, Short nextAvailableID, IrlFile irlFileParam) {
		this.irlFile = irlFileParam;
		this.irDescriptionSection = new IrDescriptionSection(ApplicationId.IRDATA, project_me_id, nextAvailableID);

		try {
			// Copies the IrlFile properties whose names match the description section's setters.
			// If copying fails, the stack trace is printed and construction stops there, leaving
			// irFunctionSections null.
			BeanUtils.copyProperties(irDescriptionSection, this.irlFile);

			List<IrFunction> functions = irlFile.getIrFunctions();
			this.irFunctionSections = new ArrayList<IrFunctionHolder>(functions.size());

			for (IrFunction function : functions) {
				IrFunctionHolder current = new IrFunctionHolder();
				// This is taken before the increment below, so it equals the function section's
				// own id and becomes the parent id of that function's subfunctions.
				short functionId = (short) (nextAvailableID + 1);
				IrFunctionSection functionSection = new IrFunctionSection(ApplicationId.IRDATA, project_me_id,
						++nextAvailableID, function);
				current.setFunctionSection(functionSection);
				IrSubFunctionSection subFunctionSections[] = new IrSubFunctionSection[function.getSubFunctions().size()];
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

		// The description section must be read first, because the function sections follow it in
		// the stream.
		irDescriptionSection.unpack(uff_buffer);
		// Replaces the sections built by the constructor, so only what the buffer holds survives.
		irFunctionSections = new ArrayList<IrFunctionHolder>();

		// Each function section is followed by its subfunction sections; the EOF token ends the list.
		boolean moreFunctions = nextSectionId(uff_buffer) == FUNCTION_SECTION;
		while (moreFunctions) {
			IrFunctionHolder current = new IrFunctionHolder();
			IrFunction function = new IrFunction();
			function.setSubFunctions(new ArrayList<ISubFunction>());
			current.setFunctionSection(new IrFunctionSection(ApplicationId.IRDATA, (short) 0, (short) 0,
					function));
			current.getFunctionSection().unpack(uff_buffer);
			List<IrSubFunctionSection> subFunctionSections = new ArrayList<IrSubFunctionSection>();
			// Each subfunction found here is added both to the function's list and to the holder's
			// array, which keeps the model and the sections in step.
			while (nextSectionId(uff_buffer) == SUBFUNCTION_SECTION) {
				// The section's constructor reads a compression and durations from its subfunction, so
				// the blank one gets both; unpack then replaces the section's tokens.
				IrFunction subFunction = new IrFunction();
				subFunction.setCompression(CompressionType.UNCOMPRESSED);
				subFunction.setOnOffDurations(new short[0]);
				IrSubFunctionSection subFunctionSection = new IrSubFunctionSection(ApplicationId.IRDATA, (short) 0,
						(short) 0, subFunction);
				subFunctionSection.unpack(uff_buffer);
				function.getSubFunctions().add(subFunction);
				subFunctionSections.add(subFunctionSection);
			}
			// A function with no subfunction sections gets an empty array rather than null, so
			// pack's inner loop still runs safely.
			current.setSubFunctions(subFunctionSections.toArray(new IrSubFunctionSection[0]));
			this.irFunctionSections.add(current);
			// The loop stops at any token that does not start a function section.
			moreFunctions = nextSectionId(uff_buffer) == FUNCTION_SECTION;
		}

	}

	/**
	 * Peeks at the next token: the id of the section it starts, or 0 when it starts none.
	 */
	private static short nextSectionId(ByteBuffer buffer) {
		// Uses absolute gets, so the position does not move and the section's own unpack still
		// reads the START token. The id is read as a short three bytes past the token start.
		return buffer.get(buffer.position()) == TokenType.START.value() ? buffer.getShort(buffer.position() + 3)
				: 0;
	}

	@Override
	public ByteBuffer pack() {
		int numBytes = 0;

		ArrayList<ByteBuffer> bufs = new ArrayList<ByteBuffer>();

		ByteBuffer irDescriptionBuf = irDescriptionSection.pack();
		bufs.add(irDescriptionBuf);
		// The limits are summed so that the output can be allocated once at its exact size.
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
			// Each put copies from the part buffer's position up to its limit. The sum above
			// matches the copied bytes when every part starts at position 0.
			packedData.put(byteBuffer);
		}
		// Rewinds so that the caller reads from the first byte.
		packedData.rewind();
		return packedData;
	}

}
