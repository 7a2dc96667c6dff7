package com.ralnoro.svcs.common.client.dao.jcr;

import com.ralnoro.svcs.common.client.dao.ContentValidationDAO;
import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.content.framework.client.ValidationException;

import org.springframework.stereotype.Repository;

@Repository("jcrContentValidationDao")
public class JcrContentValidationDAO extends BaseJCRDAO implements ContentValidationDAO {

	protected static final char INVALID_CHARACTER_BACKSLASH = '\\';
	protected static final char[] INVALID_CHARACTERS = new char[] { '\\', '/', ':' };

	@Override
	public boolean canCreate(String name, long objectType, ObjectIdentity parent) throws ValidationException {
		// Parent validation runs only after the name is accepted; both checks throw rather than
		// return false on failure.
		boolean response = validateName(name);
		if (response) {
			response = validateContainer(name, objectType, parent);
		}
		return response;

	}

	/**
	 * Determine if a proposed new item name is a valid name. This is based on
	 * content-framework rules (which are not totally in sync with JCR). 1)
	 * Conversion using SpecialNameChars must succeed transparently 2) "\" is
	 * disallowed explicitly
	 * 
	 * @param name
	 * @return true if name is valid
	 * @throws ValidationException
	 *             if the item is not valid
	 */
	protected boolean validateName(String name) throws ValidationException {
		return getJcrContentUtils().validateName(name);
	}

	/**
	 * Determine if an item can be created in the specified parent
	 * 
	 * @param name
	 * @param objectType
	 * @param parent
	 * @return true if the child can be created in the parent
	 * @throws InvalidParentException
	 *             if the item cannot be created in the specified parent.
	 */
	protected boolean validateContainer(String name, long objectType, ObjectIdentity parent) throws ValidationException {
		return getJcrContentUtils().validateContainer(name, objectType, parent);
	}

}
