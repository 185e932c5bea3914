package com.vallezo.maximo.notify.queue
