package com.pelmeria.natcamprofessional;

public final class R
{

}
